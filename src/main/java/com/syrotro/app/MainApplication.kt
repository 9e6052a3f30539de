/*
 * Application subclass that, once per process, initialises the app's singletons in a fixed order
 * and forwards memory-trim levels to the minor-mode usage tracker.
 */
package com.syrotro.app

import android.app.Application
import com.syrotro.app.pay.WeChatPayManager
import com.syrotro.app.utils.LogCollector
import com.syrotro.app.utils.MinorModeStore
import com.syrotro.app.utils.MinorModeUsageTracker
import com.syrotro.app.utils.SessionStore

/**
 * 应用入口：各单例的 init 都在这里调用一次。
 */
class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // 最先安装崩溃捕获，后面的初始化出错也能导出
        LogCollector.init(this)
        // Application.onCreate runs before any activity is created, so screens can read the stored
        // session straight away.
        SessionStore.init(this)
        AppActivityTracker.init(this)
        MinorModeStore.init(this)
        // ProcessLifecycleOwner 由清单里的 androidx.startup 提供者先行启动，这里才收得到前后台事件
        MinorModeUsageTracker.init()
        WeChatPayManager.init(this)
    }

    // 内存回收交给未成年模式时长上报：TRIM_MEMORY_BACKGROUND 及以上先报 exitApp
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        MinorModeUsageTracker.onTrimMemory(level)
    }
}
