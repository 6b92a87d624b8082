// Stand-in for the cash-register host platform: the scales service (not used by this driver beyond its callback).
package ru.evotor.devices.commons.services;

public interface IScalesServiceWrapper {
}
