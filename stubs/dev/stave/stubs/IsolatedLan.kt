package dev.stave.stubs

// Part of the stand-ins (stubs/): the guard that keeps each of them on the isolated LAN of stubs/lan.sh.

import java.net.Inet4Address
import java.net.NetworkInterface
import kotlin.system.exitProcess

/**
 * The address of [iface] on the isolated LAN that stubs/lan.sh makes (10.77.0.0/24). The process
 * refuses to serve or announce anywhere else: it exits when any interface is outside that LAN.
 */
fun isolatedLanHost(iface: String, tag: String): String {
    val lanAddresses = NetworkInterface.getNetworkInterfaces().toList()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { nif -> nif.inetAddresses.toList().filterIsInstance<Inet4Address>().map { nif.name to it.hostAddress } }
    if (lanAddresses.isEmpty() || lanAddresses.any { !it.second.startsWith("10.77.0.") }) {
        System.err.println("[$tag] refusing to start outside the isolated LAN; run it through stubs/lan.sh ($lanAddresses)")
        exitProcess(3)
    }
    return lanAddresses.firstOrNull { it.first == iface }?.second
        ?: run { System.err.println("[$tag] no interface $iface in $lanAddresses"); exitProcess(2) }
}
