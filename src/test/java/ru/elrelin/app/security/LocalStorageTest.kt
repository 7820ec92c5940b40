/*
 * Local storage: ProfileVault through its real file and keystore path (save,
 * select, remove, read back from another process, the removal errors LocalServers sorts into its
 * notices, delete), the bounded read's limit, and AppBypassStore's round trip.
 */
package ru.elrelin.app.security

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.elrelin.app.TestHost
import ru.elrelin.app.vpn.routing.AppBypassStore

@RunWith(RobolectricTestRunner::class)
class LocalStorageTest {
    private val app: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = TestHost.newProcess()

    @Test
    fun keySavedSelectedRemovedAndReadBackEncrypted() {
        val vault = ProfileVault.get(app)
        assertNull(vault.loadCatalog())
        assertNull(vault.load())
        val ws = TestHost.wsKey()
        val reality = TestHost.realityKey()
        vault.save(ws)
        vault.save(reality)
        vault.save(ws) // a stored URI is only selected again
        // Another process reads the same file; the first instance keeps reading storage too.
        TestHost.newProcess()
        val other = ProfileVault.get(app)
        val (first, second) = other.loadCatalog()!!.entries
        assertEquals(listOf(ws, reality), listOf(first.uri, second.uri))
        assertEquals(ws, other.load())
        other.select(second.id)
        assertEquals(reality, vault.load())
        other.select(first.id)
        other.remove(first.id)
        assertEquals(listOf(reality), vault.loadCatalog()!!.entries.map { it.uri })
        assertEquals(reality, vault.load())
        // The catalog lies encrypted in the no-backup directory: no key text on disk.
        val files = app.noBackupFilesDir.walk().filter { it.isFile }.toList()
        assertTrue(files.isNotEmpty())
        files.forEach { assertFalse(String(it.readBytes(), Charsets.ISO_8859_1).contains(TestHost.UUID)) }
    }

    @Test
    fun removalErrorsLeaveTheCatalogAndDeleteLeavesNothing() {
        val vault = ProfileVault.get(app)
        vault.save(TestHost.wsKey())
        val local = vault.loadCatalog()!!.selectedId
        // LocalServers: IllegalArgumentException means "data unchanged", anything else the other notice.
        assertThrows(IllegalArgumentException::class.java) { vault.removeLocal(local) }
        vault.importSubscription(listOf(TestHost.realityKey(name = "Sub")), "https://sub.example/t")
        val sub = vault.loadCatalog()!!.entries.single { it.fromSubscription }.id
        assertThrows(IllegalArgumentException::class.java) { vault.remove(sub) }
        assertThrows(IllegalStateException::class.java) { vault.remove("unknown") }
        assertEquals(listOf(local, sub), vault.loadCatalog()!!.entries.map { it.id })

        vault.delete()
        assertNull(vault.loadCatalog())
        assertTrue(app.noBackupFilesDir.walk().none { it.isFile })
        assertEquals(0, KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.size())
        vault.save(TestHost.wsKey()) // a fresh key is made for the next save
        assertEquals(TestHost.wsKey(), vault.load())
    }

    @Test
    fun boundedReadFailsPastItsLimit() {
        val bytes = ByteArray(16) { it.toByte() }
        assertEquals(bytes.toList(), readBytesBounded(ByteArrayInputStream(bytes), 16).toList())
        assertThrows(IOException::class.java) { ByteArrayInputStream(bytes).readBytesBounded(15) }
    }

    @Test
    fun bypassStoreRoundTrip() {
        assertEquals(emptySet<String>(), AppBypassStore(app).load())
        val apps = setOf("com.example.bank", "org.example.maps")
        assertEquals(apps, AppBypassStore(app).save(apps))
        assertEquals(apps, AppBypassStore(app).load())
        assertEquals(emptySet<String>(), AppBypassStore(app).save(emptySet()))
    }
}
