/*
 * Checks whether this app's own VPN tunnel carries IPv4 and IPv6 traffic to the internet by
 * fetching the public address over each family through the VPN network. run first records the
 * engine status and the active network, and reads default-route and DNS flags from the link
 * properties. It then runs both HTTPS requests in parallel and checks again that the same tunnel
 * session and network are still active before it returns COMPLETED. A mismatch before the requests
 * gives VPN_REQUIRED and a mismatch after them gives NETWORK_CHANGED, neither with probe results.
 */
package ru.elrelin.app.vpn.diagnostics

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Process
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import ru.elrelin.app.security.readBytesBounded
import ru.elrelin.app.vpn.engine.AndroidVpnEngine
import ru.elrelin.app.vpn.engine.VpnPhase

object VpnNetworkProbe {
    suspend fun run(context: Context): VpnNetworkReport = withContext(Dispatchers.IO) {
        // NetworkCapabilities.ownerUid needs API 30 (R), so on older releases the VPN cannot be
        // tied to this app.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return@withContext VpnNetworkReport(NetworkCheckStatus.UNSUPPORTED_PLATFORM, null, SystemClock.elapsedRealtime())
        }
        val appContext = context.applicationContext
        val connectivity = appContext.getSystemService(ConnectivityManager::class.java)
        val engine = AndroidVpnEngine.get(appContext)
        val status = engine.status.value
        // connectedAt serves as the session identity: a reconnect during the probe changes it even
        // when the phase stays running.
        val connectedAt = status.connectedAtElapsedMillis
        val network = connectivity.activeNetwork
        if (network == null || !isRunning(status.phase) || connectedAt == null || !isOurVpn(connectivity, network)) {
            return@withContext VpnNetworkReport(NetworkCheckStatus.VPN_REQUIRED, connectedAt, SystemClock.elapsedRealtime())
        }
        val linkProperties = connectivity.getLinkProperties(network)
        val v4Route = linkProperties?.routes?.any { it.isDefaultRoute && it.destination.address is Inet4Address } == true
        val v6Route = linkProperties?.routes?.any { it.isDefaultRoute && it.destination.address is Inet6Address } == true
        val dns = linkProperties?.dnsServers.orEmpty().isNotEmpty()
        // request catches every exception except cancellation, so coroutineScope normally waits
        // for both results and only cancellation propagates.
        val results = coroutineScope {
            val ipv4 = async { if (v4Route) request(network, IpFamily.V4) else IpProbeResult.Failure(ProbeFailure.NO_ROUTE) }
            val ipv6 = async { if (v6Route) request(network, IpFamily.V6) else IpProbeResult.Failure(ProbeFailure.NO_ROUTE) }
            ipv4.await() to ipv6.await()
        }
        // Each blocking request can take up to 7 s to connect plus 7 s to read, so the status is
        // read again rather than trusted from before.
        val finalStatus = engine.status.value
        // Results are only reported if the same tunnel is still up on the same network.
        if (finalStatus.connectedAtElapsedMillis != connectedAt || !isRunning(finalStatus.phase) || connectivity.activeNetwork != network || !isOurVpn(connectivity, network))
            return@withContext VpnNetworkReport(NetworkCheckStatus.NETWORK_CHANGED, connectedAt, SystemClock.elapsedRealtime())
        VpnNetworkReport(NetworkCheckStatus.COMPLETED, connectedAt, SystemClock.elapsedRealtime(), v4Route, v6Route, dns, results.first, results.second)
    }

    private fun isRunning(phase: VpnPhase): Boolean =
        phase == VpnPhase.TUNNEL_STARTED_UNVERIFIED || phase == VpnPhase.CONNECTED

    private fun isOurVpn(connectivity: ConnectivityManager, network: Network): Boolean {
        val capabilities = connectivity.getNetworkCapabilities(network) ?: return false
        if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return false
        // A matching owner uid means this process established the VPN, not another app.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && capabilities.ownerUid == Process.myUid()
    }

    private fun request(network: Network, family: IpFamily): IpProbeResult {
        var connection: HttpsURLConnection? = null
        return try {
            val host = if (family == IpFamily.V4) "api.ipify.org" else "api6.ipify.org"
            // Network.openConnection binds the socket to the VPN network, and NO_PROXY skips any
            // configured proxy.
            connection = network.openConnection(URL("https://$host?format=json"), Proxy.NO_PROXY) as HttpsURLConnection
            connection.connectTimeout = 7_000
            connection.readTimeout = 7_000
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.requestMethod = "GET"
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-store")
            connection.setRequestProperty("User-Agent", "VPN-DESHI-IP-Check/1")
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return IpProbeResult.Failure(ProbeFailure.HTTP_FAILED)
            // An unknown length (-1) passes this check, which leaves the size limit to the bounded
            // read.
            if (connection.contentLengthLong > IpProbeResponse.MAX_BYTES) return IpProbeResult.Failure(ProbeFailure.INVALID_RESPONSE)
            val bytes = connection.inputStream.use { it.readBytesBounded(IpProbeResponse.MAX_BYTES) }
            try {
                IpProbeResponse.parse(String(bytes, Charsets.UTF_8), family)?.let(IpProbeResult::Success)
                    ?: IpProbeResult.Failure(ProbeFailure.INVALID_RESPONSE)
            } finally { bytes.fill(0) }
        } catch (e: CancellationException) { throw e } catch (e: SocketTimeoutException) { IpProbeResult.Failure(ProbeFailure.TIMEOUT) } catch (e: SSLException) { IpProbeResult.Failure(ProbeFailure.TLS_FAILED) } catch (e: Exception) { IpProbeResult.Failure(ProbeFailure.NETWORK_FAILED) } finally { connection?.disconnect() }
    }
}
