package ru.quarelix.app

import stubs.AndroidKeyStoreStub
import stubs.VmHubStandIn

/**
 * Sets up what the device and the cloud give the app: the key store stand-in, and the VMHub
 * stand-in that vmhub.api.url points the client at.
 */
object TestDevice {
    val vmHub: VmHubStandIn by lazy { VmHubStandIn().start() }

    fun setUp() {
        AndroidKeyStoreStub.install()
        System.setProperty("vmhub.api.url", vmHub.url)
    }
}
