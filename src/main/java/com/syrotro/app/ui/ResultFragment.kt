package com.syrotro.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.syrotro.app.databinding.FragmentResultBinding

class ResultFragment : Fragment() {
    
    private var _binding: FragmentResultBinding? = null
    private val binding get() = _binding!!
    
    private var resultText: String = "暂无数据"
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentResultBinding.inflate(inflater, container, false)
        return binding.root
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // Set initial text
        binding.resultTextView.text = resultText
        
        // Set copy button click listener
        binding.copyResultButton.setOnClickListener {
            copyToClipboard()
        }
        
        // Set clear button click listener
        binding.clearResultButton.setOnClickListener {
            resultText = "暂无数据"
            binding.resultTextView.text = resultText
        }
    }
    
    private fun copyToClipboard() {
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("响应结果", resultText)
        clipboard.setPrimaryClip(clip)
        
        Toast.makeText(requireContext(), "结果已复制到剪贴板", Toast.LENGTH_SHORT).show()
    }
    
    fun updateResult(text: String) {
        resultText = text
        if (_binding != null) {
            binding.resultTextView.text = resultText
        }
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
