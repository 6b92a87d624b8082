/*
 * Extension helpers for a java.util.ArrayDeque of files that several threads share, plus a check
 * of whether an address belongs to this device. Most deque helpers lock the deque itself for the
 * whole call, so callers that go through these helpers see one consistent queue.
 */
package com.example.pbfaisinoterminaldriver.utility

import java.io.File
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.ArrayDeque

/** True for an address of this device itself: a connection from it starts on this register. */
fun InetAddress.isOwnAddress(): Boolean =
    isLoopbackAddress || NetworkInterface.getByInetAddress(this) != null

/**
 * callBack runs while the lock is held, so any other thread using these helpers waits until the
 * whole traversal ends.
 */
fun ArrayDeque<File>.forEachSync(callBack: (File) -> Unit) {
    synchronized(this) {
        for (file in this)
            callBack(file)
    }
}

/**
 * Removes each file for which callBack returns true. For example, [a, b, c] with true only for b
 * leaves [a, c]. Only the deque entry goes; the file on disk stays.
 */
fun ArrayDeque<File>.forEachWithDellSync(callBack: (File) -> Boolean) {
    synchronized(this) {
        // Removal goes through the iterator so the traversal stays valid
        val iterator = iterator()
        while (iterator.hasNext())
            if (callBack(iterator.next()))
                iterator.remove()
    }
}

fun ArrayDeque<File>.addAllSync(elements: Collection<File>) {
    synchronized(this) {
        addAll(elements)
    }
}

fun ArrayDeque<File>.addAllSyncForElements(elements: Collection<File>) {
    synchronized(elements) {
        addAll(elements)
    }
}

fun ArrayDeque<File>.addSync(element: File) {
    synchronized(this) {
        add(element)
    }
}

fun ArrayDeque<File>.addLastSync(element: File) {
    synchronized(this) {
        addLast(element)
    }
}


/**
 * Removes the head file and deletes it from disk, returning File.delete's result. On an empty
 * deque, pop throws NoSuchElementException.
 */
fun ArrayDeque<File>.popDelSync(): Boolean = synchronized(this) {
    pop().delete()
}

/**
 * Returns null on an empty deque instead of throwing.
 */
fun ArrayDeque<File>.pollLastSync(): File? = synchronized(this) {
    pollLast()
}

fun ArrayDeque<File>.removeSync(element: File) {
    synchronized(this) {
        remove(element)
    }
}

/**
 * Reads the tail without removing it and throws NoSuchElementException when the deque is empty.
 */
fun ArrayDeque<File>.lastSync(): File = synchronized(this) {
    last
}

fun ArrayDeque<File>.clearSync() {
    synchronized(this) {
        return clear()
    }
}
