/*
 * Shows a planet introduction screen from a MyPlanetInfo passed in the launching intent. onCreate
 * inflates the binding, makes the back button finish, and closes with a toast when no usable info
 * arrives. Otherwise bind fills the title and body, logs a summary and starts loading the image.
 * The image is downloaded and decoded on the IO dispatcher, then set on the main thread.
 */
package com.syrotro.app

import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.syrotro.app.databinding.ActivityPlanetIntroBinding
import com.syrotro.app.planet.MyPlanetInfo
import com.syrotro.app.utils.LogCollector
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 星球介绍页：展示 MyPlanetInfo
 */
class PlanetIntroActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_PLANET_INFO = "planet_info"
    }

    private lateinit var binding: ActivityPlanetIntroBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPlanetIntroBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }

        // The safe cast gives null both for a missing extra and for one of another type, so both
        // take the early exit.
        val planet = intent.getSerializableExtra(EXTRA_PLANET_INFO) as? MyPlanetInfo
        if (planet == null) {
            Toast.makeText(this, "星球信息缺失", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        bind(planet)
    }

    private fun bind(info: MyPlanetInfo) {
        binding.tvTitle.text = info.displayPlanetIntroTitle()
        binding.tvBody.text = info.buildPlanetIntroBody()
        loadImage(info.planetImg, binding.ivPlanet)
        LogCollector.addLog(
            "PlanetIntro",
            "展示星球介绍 name=${info.planetName}, number=${info.planetNumber}, residentNo=${info.residentNo}, descLen=${info.planetDescription.length}",
            LogCollector.LogLevel.INFO
        )
    }

    private fun loadImage(url: String, target: android.widget.ImageView) {
        val trimmed = url.trim()
        // Blank URLs skip the request and leave the view's current image.
        if (trimmed.isEmpty()) {
            return
        }
        lifecycleScope.launch {
            val bmp = withContext(Dispatchers.IO) {
                // Network, URL or decode failures become null instead of crashing, so the image
                // stays unchanged.
                runCatching {
                    val client = OkHttpClient.Builder()
                        .connectTimeout(12, TimeUnit.SECONDS)
                        .readTimeout(12, TimeUnit.SECONDS)
                        .build()
                    val response = client.newCall(Request.Builder().url(trimmed).build()).execute()
                    val bytes = response.body?.bytes()
                    if (bytes != null) BitmapFactory.decodeByteArray(bytes, 0, bytes.size) else null
                }.getOrNull()
            }
            // This runs on the main thread because lifecycleScope uses the main dispatcher; a null
            // bitmap, as when decoding fails, changes nothing.
            if (bmp != null) {
                target.setImageBitmap(bmp)
            }
        }
    }
}
