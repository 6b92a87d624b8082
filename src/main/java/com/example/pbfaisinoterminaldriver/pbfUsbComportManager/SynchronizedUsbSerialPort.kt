/*
 * Lets several threads share one UsbSerialPort by using two monitors: reads hold one and writes
 * hold the other, so a read and a write can run at the same time. Opening, closing, line settings,
 * control lines, flow control, purging and read-queue calls hold both monitors, so they wait for
 * any read or write that is already running. Every method that takes both monitors takes the write
 * lock first and then the read lock. Keeping that one order means two threads cannot each hold one
 * monitor while waiting for the other. The identity getters pass straight through to the delegate
 * without locking.
 */
package com.example.pbfaisinoterminaldriver.pbfUsbComportManager

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint

import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialPort.ControlLine
import com.hoho.android.usbserial.driver.UsbSerialPort.FlowControl

import java.io.IOException
import java.util.EnumSet

/**
 * Wraps a [UsbSerialPort]: reads are serialized on the read lock, writes on the write lock,
 * and configuration calls take both locks.
 */
class SynchronizedUsbSerialPort(private val delegate: UsbSerialPort) : UsbSerialPort {
    /**
     * Held for the whole of a delegate read. Calls that need both locks wait here, so a read with
     * a long timeout holds up close or any reconfiguration until it returns.
     */
    private val readLock: Any = Any()
    /**
     * Kept apart from readLock so a writer never queues behind a read that is blocked waiting for
     * data.
     */
    private val writeLock: Any = Any()


    /**
     * Runs the block while holding both the write and the read lock.
     */
    private inline fun <T> synchronizedMutate(block: () -> T): T {
        // Same write-then-read order as the hand-written nested blocks below; taking the locks in
        // the opposite order anywhere could deadlock against them.
        return synchronized(writeLock) {
            synchronized(readLock) {
                block()
            }
        }
    }

    /**
     * Device identity getters take no lock and read the delegate directly.
     */
    override fun getDriver(): UsbSerialDriver {
        return delegate.driver
    }

    override fun getDevice(): UsbDevice {
        return delegate.device
    }

    override fun getPortNumber(): Int {
        return delegate.portNumber
    }

    override fun getWriteEndpoint(): UsbEndpoint {
        return delegate.writeEndpoint
    }

    override fun getReadEndpoint(): UsbEndpoint {
        return delegate.readEndpoint
    }

    override fun getSerial(): String? {
        return delegate.serial
    }

    /**
     * Holding both locks means no read or write reaches the delegate while its read buffers are
     * being resized.
     */
    override fun setReadQueue(bufferCount: Int, bufferSize: Int) {
        synchronized(writeLock) {
            synchronized(readLock) {
                delegate.setReadQueue(bufferCount, bufferSize)
            }
        }
    }

    /**
     * Even reading the queue settings takes both locks, so the value can never come from partway
     * through a setReadQueue call on another thread.
     */
    override fun getReadQueueBufferCount(): Int {
        synchronized(writeLock) {
            synchronized(readLock) {
                return delegate.readQueueBufferCount
            }
        }
    }

    override fun getReadQueueBufferSize(): Int {
        synchronized(writeLock) {
            synchronized(readLock) {
                return delegate.readQueueBufferSize
            }
        }
    }

    @Throws(IOException::class)
    override fun open(connection: UsbDeviceConnection) {
        // No read or write can reach the delegate until open has returned or thrown.
        synchronized(writeLock) {
            synchronized(readLock) {
                delegate.open(connection)
            }
        }
    }

    @Throws(IOException::class)
    override fun close() {
        // Close waits for any read or write that is in progress, so it never tears down the
        // connection under a running transfer.
        synchronized(writeLock) {
            synchronized(readLock) {
                delegate.close()
            }
        }
    }

    @Throws(IOException::class)
    override fun read(dest: ByteArray, timeout: Int): Int {
        // Takes only the read lock: a second reader waits, but a writer on another thread can
        // proceed. The delegate's return value is passed back unchanged.
        synchronized(readLock) {
            return delegate.read(dest, timeout)
        }
    }

    @Throws(IOException::class)
    override fun read(dest: ByteArray, length: Int, timeout: Int): Int {
        // Shares readLock with the other read overload, so the two overloads never run together.
        synchronized(readLock) {
            return delegate.read(dest, length, timeout)
        }
    }

    @Throws(IOException::class)
    override fun write(src: ByteArray, timeout: Int) {
        // Only writers exclude each other here, so two writers never call the delegate at the same
        // time.
        synchronized(writeLock) {
            delegate.write(src, timeout)
        }
    }

    @Throws(IOException::class)
    override fun write(src: ByteArray, length: Int, timeout: Int){
        synchronized(writeLock) {
            delegate.write(src, length, timeout)
        }
    }

    @Throws(IOException::class)
    override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        // Baud rate, data bits, stop bits and parity change only while no transfer is in progress.
        synchronized(writeLock) {
            synchronized(readLock) {
                delegate.setParameters(baudRate, dataBits, stopBits, parity)
            }
        }
    }

    @Throws(IOException::class)
    override fun getCD(): Boolean {
        // Control-line queries are locked like the setters, so they wait for the current read and
        // write to finish.
        synchronized(writeLock) {
            synchronized(readLock) {
                return delegate.getCD()
            }
        }
    }

    @Throws(IOException::class)
    override fun getCTS(): Boolean {
        synchronized(writeLock) {
            synchronized(readLock) {
                return delegate.getCTS()
            }
        }
    }

    @Throws(IOException::class)
    override fun getDSR(): Boolean {
        synchronized(writeLock) {
            synchronized(readLock) {
                return delegate.getDSR()
            }
        }
    }

    @Throws(IOException::class)
    override fun getDTR(): Boolean {
        synchronized(writeLock) {
            synchronized(readLock) {
                return delegate.getDTR()
            }
        }
    }

    @Throws(IOException::class)
    override fun setDTR(value: Boolean) {
        synchronized(writeLock) {
            synchronized(readLock) {
                delegate.setDTR(value)
            }
        }
    }

    @Throws(IOException::class)
    override fun getRI(): Boolean {
        synchronized(writeLock) {
            synchronized(readLock) {
                return delegate.getRI()
            }
        }
    }

    @Throws(IOException::class)
    override fun getRTS(): Boolean {
        synchronized(writeLock) {
            synchronized(readLock) {
                return delegate.getRTS()
            }
        }
    }

    @Throws(IOException::class)
    override fun setRTS(value: Boolean) {
        synchronized(writeLock) {
            synchronized(readLock) {
                delegate.setRTS(value)
            }
        }
    }

    @Throws(IOException::class)
    override fun getControlLines(): EnumSet<ControlLine> {
        // Same two-lock guard as the blocks above, written through the inline helper.
        return synchronizedMutate { delegate.getControlLines() }
    }

    @Throws(IOException::class)
    override fun getSupportedControlLines(): EnumSet<ControlLine> {
        return synchronizedMutate { delegate.getSupportedControlLines() }
    }

    @Throws(IOException::class)
    override fun setFlowControl(flowControl: FlowControl) {
        synchronized(writeLock) {
            synchronized(readLock) {
                delegate.setFlowControl(flowControl)
            }
        }
    }

    /**
     * Unlike most getters here, this one declares no IOException.
     */
    override fun getFlowControl(): FlowControl {
        return synchronizedMutate { delegate.getFlowControl() }
    }

    override fun getSupportedFlowControl(): java.util.EnumSet<FlowControl> {
        return synchronizedMutate { delegate.getSupportedFlowControl() }
    }

    @Throws(IOException::class)
    override fun getXON(): Boolean {
        synchronized(writeLock) {
            synchronized(readLock) {
                return delegate.getXON()
            }
        }
    }

    @Throws(IOException::class)
    override fun purgeHwBuffers(purgeWriteBuffers: Boolean, purgeReadBuffers: Boolean) {
        synchronized(writeLock) {
            synchronized(readLock) {
                delegate.purgeHwBuffers(purgeWriteBuffers, purgeReadBuffers)
            }
        }
    }

    @Throws(IOException::class)
    override fun setBreak(value: Boolean) {
        synchronized(writeLock) {
            synchronized(readLock) {
                delegate.setBreak(value)
            }
        }
    }

    /**
     * Takes only the write lock, so it answers while a read is blocked, but waits behind an active
     * write.
     */
    override fun isOpen(): Boolean {
        synchronized(writeLock) {
            return delegate.isOpen()
        }
    }
}
