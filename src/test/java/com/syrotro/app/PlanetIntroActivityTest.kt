package com.syrotro.app

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.syrotro.app.planet.MyPlanetInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlanetIntroActivityTest {

    /** K4: the intro page shows the planet that MyPlanetDetailActivity hands it. */
    @Test
    fun showsThePlanetItWasGiven() {
        val info = MyPlanetInfo.parseFromDecrypted(
            """{"data":{"status":1,"planetName":"蓝湾","planetNumber":"7","residentNo":12,"planetDes":"安静的海边"}}"""
        )!!
        val intent = Intent(RuntimeEnvironment.getApplication(), PlanetIntroActivity::class.java)
            .putExtra(PlanetIntroActivity.EXTRA_PLANET_INFO, info)
        Robolectric.buildActivity(PlanetIntroActivity::class.java, intent).setup().use { controller ->
            val activity = controller.get()
            assertEquals("蓝湾_7", activity.findViewById<android.widget.TextView>(R.id.tvTitle).text.toString())
            val body = activity.findViewById<android.widget.TextView>(R.id.tvBody).text.toString()
            assertTrue(body, body.contains("蓝湾7号星球") && body.contains("12") && body.contains("安静的海边"))
            assertFalse(activity.isFinishing)
        }
    }

    @Test
    fun closesWithoutAPlanet() {
        val intent = Intent(RuntimeEnvironment.getApplication(), PlanetIntroActivity::class.java)
        Robolectric.buildActivity(PlanetIntroActivity::class.java, intent).setup().use { controller ->
            assertTrue(controller.get().isFinishing)
        }
    }
}
