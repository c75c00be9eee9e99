/*
 * Drives ProbeActivity under Robolectric, playing the NSD service through Robolectric's NsdManager
 * shadow, and checks geohash grid derivation. The first test launches the bench from its launcher
 * entry. It then clicks buttons and feeds discovery callbacks by hand, reading the activity's text
 * views and the shadow's registered services after each step. Every click or callback is followed
 * by idle, so work posted to the main looper has run before the assertions. The second test checks
 * GeohashDeriver's cell, its nine-cell neighbourhood, the wrap at 180° and the case near the pole.
 */
package com.jalrano.m0

import android.content.Context
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class M0ProbeTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the shadow of the current application's NSD manager.
     */
    private val nsd get() = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)

    @Test
    fun probeBenchJoinsSeesAPeerMovesAndLeaves() {
        // The bench opens from its own launcher entry.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val entry = app.packageManager.queryIntentActivities(launcher, 0)
            .map { it.activityInfo.name }
        // If the check fails, the message lists the activities that were found.
        assertTrue(entry.toString(), ProbeActivity::class.java.name in entry)
        val controller = Robolectric.buildActivity(ProbeActivity::class.java, launcher).setup()
        val activity = controller.get()
        val texts = textViews(activity.window.decorView)
        fun shown() = texts.joinToString("\n") { it.text }

        // ① joins at the default point: the TXT record carries the grids under TxtKeys.
        button(activity, "①").performClick(); idle()
        val own = ownRecords().single()
        val grids = String(own.attributes[TxtKeys.GRIDS]!!)
        // The own cell plus eight neighbours, sent comma-separated.
        assertEquals(9, grids.split(',').size)
        assertTrue(shown(), "wtw3sjq" in shown())
        assertTrue(shown(), "vaid-m0-v1" in shown() && "邻域格数: 9" in shown())
        assertTrue(shown(), "健康度: WORKING" in shown())

        // A second device in the same cell, played through the shadow with a record like ours.
        val other = NsdServiceInfo().apply {
            serviceName = "b7e0c1d2-0000-4000-8000-000000000001"
            serviceType = M0Params.SERVICE_TYPE
            // Copying our TXT attributes places the peer in the same cell. SESSION is then
            // overwritten with its own name, so it is not taken for this device.
            own.attributes.forEach { (k, v) -> setAttribute(k, v) }
            setAttribute(TxtKeys.SESSION, serviceName)
        }
        // The activity registered exactly one discovery listener for the service type, and the
        // test calls it as the system would.
        val discovery = nsd.getDiscoveryListeners(M0Params.SERVICE_TYPE)!!.single()
        discovery.onServiceFound(other); idle()
        // Resolution goes through the listener that the activity registered for this record.
        nsd.getResolveListeners(other)!!.single().onServiceResolved(other); idle()
        assertTrue(shown(), "附近蛋仔: 1" in shown())
        assertTrue(shown(), "APPEARED  b7e0c1d2" in shown())
        // A lost callback drops the count back to 0 and logs the peer as GONE with CHANNEL_CLOSED.
        discovery.onServiceLost(other); idle()
        assertTrue(shown(), "附近蛋仔: 0" in shown())
        assertTrue(shown(), "GONE      b7e0c1d2 (CHANNEL_CLOSED)" in shown())

        // ④ moves north into another cell and republishes it.
        button(activity, "④").performClick(); idle()
        val moved = String(ownRecords().single().attributes[TxtKeys.GRIDS]!!)
        // Moving one step north changes the published grids. The new cell, wtw3sjw, is one of the
        // neighbours of wtw3sjq listed in the second test.
        assertNotEquals(grids, moved)
        assertTrue(shown(), "本机网格: GridId(value=wtw3sjw)" in shown())

        // ① again leaves: no grids, nothing registered.
        button(activity, "①").performClick(); idle()
        assertTrue(shown(), "邻域格数: 0" in shown())
        assertTrue(ownRecords().isEmpty())

        // Closing the bench while joined leaves too.
        button(activity, "①").performClick(); idle()
        // A third click joins again and registers one record, so the destroy below can be seen to
        // remove it.
        assertEquals(1, ownRecords().size)
        // Running the lifecycle through destroy unregisters the service without another click.
        controller.pause().stop().destroy(); idle()
        assertTrue(ownRecords().isEmpty())
    }

    @Test
    fun geohashCellAndNeighbourhood() {
        val d = GeohashDeriver()
        val cell = d.deriveGridId(GeoPoint(31.2304, 121.4737))
        assertEquals("wtw3sjq", cell.value)
        val around = d.deriveNeighborhood(cell).map { it.value }
        assertEquals(9, around.size)
        assertTrue(around.containsAll(listOf("wtw3sjq", "wtw3sjw", "wtw3sjm", "wtw3sjr", "wtw3sjn")))
        // Longitude wraps at 180°, and rows past the pole are dropped.
        val east = d.deriveNeighborhood(d.deriveGridId(GeoPoint(0.0, 179.9999))).map { it.value }
        assertTrue(east.toString(), east.any { it.startsWith("8") })
        // Near the pole the row beyond it does not exist, so 9 − 3 = 6 cells remain.
        assertEquals(6, d.deriveNeighborhood(d.deriveGridId(GeoPoint(89.99999, 10.0))).size)
        // The channel id for this cell is the same vaid-m0-v1 that the bench displays.
        assertEquals("vaid-m0-v1", d.toChannelId(cell).value)
    }

    /** The services this device has registered (the shadow keeps them by listener only). */
    private fun ownRecords(): List<NsdServiceInfo> {
        // The shadow keeps registrations in a private static map from listener to service info, so
        // the map is read by reflection. get(null) works because the field is static.
        val field = org.robolectric.shadows.ShadowNsdManager::class.java.getDeclaredField("registeredListeners")
        field.isAccessible = true
        return (field.get(null) as Map<*, *>).values.map { it as NsdServiceInfo }
    }

    /**
     * Runs every task queued on the main looper, so callbacks posted by clicks and NSD events
     * finish before the next check.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Picks the first button whose label starts with the prefix; first throws if none matches.
     */
    private fun button(activity: ProbeActivity, prefix: String): Button =
        views(activity.window.decorView).filterIsInstance<Button>().first { it.text.startsWith(prefix) }

    /**
     * Buttons are TextViews too; leaving them out keeps button labels from satisfying the text
     * checks.
     */
    private fun textViews(root: View) = views(root).filter { it is TextView && it !is Button }.map { it as TextView }

    /**
     * A depth-first walk that lists each view before its children.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
}
