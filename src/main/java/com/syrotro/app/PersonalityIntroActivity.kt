/*
 * Shows an introduction screen for the MyPlanetInfo passed in the launching intent. onCreate reads
 * that extra and closes with a toast if it is missing. Otherwise bind fills a title, a subtitle
 * and five text sections from the planet's description, hiding any that are empty. It then starts
 * an image download tied to the activity's lifecycle and logs which description fields were
 * present.
 */
package com.syrotro.app

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.syrotro.app.databinding.ActivityPersonalityIntroBinding
import com.syrotro.app.planet.MyPlanetInfo
import com.syrotro.app.utils.LogCollector
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class PersonalityIntroActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra key whose value must be a Serializable MyPlanetInfo; any other type is
         * treated as missing.
         */
        const val EXTRA_PLANET_INFO = "planet_info"
    }

    private lateinit var binding: ActivityPersonalityIntroBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPersonalityIntroBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnBack.setOnClickListener { finish() }

        // The safe cast maps both an absent extra and a wrong type to null, and the return after
        // finish() keeps bind from running without a planet.
        val planet = intent.getSerializableExtra(EXTRA_PLANET_INFO) as? MyPlanetInfo
        if (planet == null) {
            Toast.makeText(this, "类型信息缺失", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        bind(planet)
    }

    private fun bind(planet: MyPlanetInfo) {
        val desc = planet.personalityDescription
        // The title falls back in three steps: the description's code title unless it is blank or
        // a lone dash; else personality trimmed and uppercased with a suffix, so " intj " becomes
        // "INTJ型"; else personalityName, or a dash if that is blank.
        val displayTitle = desc?.displayCodeTitle()?.takeIf { it.isNotBlank() && it != "—" }
            ?: planet.personality.trim().uppercase().takeIf { it.isNotEmpty() }?.let { "${it}型" }
            ?: planet.personalityName.ifBlank { "—" }
        val displaySubtitle = desc?.displaySubtitle()?.takeIf { it.isNotBlank() }
            ?: planet.personalityName.trim()
        binding.tvCodeTitle.text = displayTitle
        binding.tvSubtitle.text = displaySubtitle
        // The subtitle falls back to the trimmed personalityName, which can be empty, so the view
        // is hidden in that case.
        binding.tvSubtitle.isVisible = displaySubtitle.isNotBlank()

        // With a null description every section receives null, so all five are hidden.
        bindSection(binding.sectionCore, binding.tvCore, desc?.core)
        bindSection(binding.sectionLogic, binding.tvLogic, desc?.logic)
        bindSection(binding.sectionHighlights, binding.tvHighlights, desc?.highlightsBulletText())
        bindSection(binding.sectionGrowth, binding.tvGrowth, desc?.growth)
        bindSection(binding.sectionTip, binding.tvTip, desc?.tip)

        loadImage(planet.personalityImg, binding.ivPersonality)

        LogCollector.addLog(
            "PersonalityIntro",
            "展示类型介绍 code=${desc?.code}, name=${desc?.name}, " +
                "core=${!desc?.core.isNullOrBlank()}, logic=${!desc?.logic.isNullOrBlank()}, " +
                "highlights=${desc?.highlights?.size ?: 0}, growth=${!desc?.growth.isNullOrBlank()}, " +
                "tip=${!desc?.tip.isNullOrBlank()}",
            LogCollector.LogLevel.INFO
        )
    }

    private fun bindSection(view: View, text: android.widget.TextView, value: String?) {
        // Whitespace-only values count as empty and hide the section instead of showing blank
        // text.
        val v = value?.trim().orEmpty()
        if (v.isEmpty()) {
            view.isVisible = false
        } else {
            view.isVisible = true
            text.text = v
        }
    }

    private fun loadImage(url: String, target: ImageView) {
        val u = url.trim()
        if (u.isEmpty()) return
        // lifecycleScope cancels the work when the activity is destroyed, and the code after
        // withContext resumes on the main thread, so setImageBitmap runs on the UI thread.
        lifecycleScope.launch {
            val bmp = withContext(Dispatchers.IO) {
                // runCatching turns network and decode exceptions into null, and decodeByteArray
                // returns null for bytes it cannot decode, so on failure the ImageView keeps its
                // current content.
                runCatching {
                    val client = OkHttpClient.Builder()
                        .connectTimeout(12, TimeUnit.SECONDS)
                        .readTimeout(12, TimeUnit.SECONDS)
                        .build()
                    val resp = client.newCall(Request.Builder().url(u).build()).execute()
                    val bytes = resp.body?.bytes()
                    if (bytes != null) BitmapFactory.decodeByteArray(bytes, 0, bytes.size) else null
                }.getOrNull()
            }
            if (bmp != null) target.setImageBitmap(bmp)
        }
    }
}
