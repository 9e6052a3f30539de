/*
 * Shows the collected log text in a scrolling view and refreshes it whenever the collector reports
 * an update. The binding exists only between onCreateView and onDestroyView, and the collector's
 * listener is set in onViewCreated and cleared on teardown. Buttons scroll to the end or copy the
 * logs.
 */
package com.syrotro.app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.syrotro.app.databinding.FragmentLogBinding
import com.syrotro.app.utils.LogCollector

class LogFragment : Fragment() {

    private var _binding: FragmentLogBinding? = null
    /**
     * Throws if read outside the view lifecycle, so use it only between onCreateView and
     * onDestroyView.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentLogBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The listener outlives the view, so skip updates once the binding is gone
        LogCollector.onLogUpdateListener = {
            if (_binding != null) updateLogDisplay()
        }

        updateLogDisplay()

        binding.scrollToBottomButton.setOnClickListener {
            // Posting defers the scroll until pending layout finishes, so it reaches the real
            // bottom of the updated text.
            binding.logScrollView.post {
                binding.logScrollView.fullScroll(View.FOCUS_DOWN)
            }
        }

        binding.copyLogButton.setOnClickListener {
            LogCollector.copyToClipboard(requireContext())
        }
    }

    private fun updateLogDisplay() {
        binding.logTextView.text = LogCollector.getFormattedLogs()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding and the listener lets the old view and this fragment be released.
        LogCollector.clearOnLogUpdateListener()
        _binding = null
    }
}
