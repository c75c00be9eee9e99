/*
 * A hands-on test screen for a position-based peer channel. It builds its status lines and buttons
 * in code, creates an NsdTransport and wraps it in a PositionChannelEntry, then sends transport
 * faults and channel peer and fault events to the main thread to be logged and redrawn. The
 * current point is kept in lat and lon and is changed by GPS callbacks or by buttons; while
 * joined, those changes rejoin the channel through joinSafely. A 500 ms loop redraws everything
 * from channel snapshots, and renderAll guards against running before onCreate has assigned the
 * channel.
 */
package com.jalrano.m0

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 探针界面 — P0 / P1 / P2 的把玩台。
 *
 * 可跟随真实 GPS 更新坐标，也可用按钮绕过 GPS 直接改坐标（手动改坐标 / 空旷海域 / 复位）。
 */
class ProbeActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate after buildUi. The GPS listener and every button handler go through
     * channel, so nothing may touch it before onCreate finishes.
     */
    private lateinit var transport: NsdTransport
    private lateinit var channel: PositionChannelEntry

    /** 当前坐标。默认为硬编码坐标；可由 GPS 更新或被手动覆盖。 */
    private var lat = 31.2304
    /**
     * Written by the GPS listener on the main looper and by button coroutines in lifecycleScope,
     * so every change happens on the main thread.
     */
    private var lon = 121.4737

    /**
     * 是否已入网。默认 false。
     * 点按钮 ① 切换入网/离网。
     */
    private var joined = false

    /** 是否跟随真实 GPS 更新。默认关；⑤ 按钮开启，④ ⑥ ↺ 按钮关闭。 */
    private var usingGps = false
    /**
     * Set only by startGpsUpdates and cleared by stopGpsUpdates, so it is non-null only after a
     * start has found a LocationManager.
     */
    private var locationManager: LocationManager? = null

    private lateinit var gridText: TextView
    private lateinit var channelText: TextView
    private lateinit var peerText: TextView
    private lateinit var healthText: TextView
    private lateinit var logText: TextView

    /**
     * Registered as a field initializer, so the launcher exists before the activity starts, as the
     * result API requires.
     */
    private val locationPermission = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        val ok = grants.values.all { it }
        appendLog(if (ok) "定位权限已授予" else "定位权限被拒 → 应上报 DISCOVERY_PERMISSION_DENIED")
    }

    private val localNetworkPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        appendLog(
            if (granted) "本地网络权限已授予"
            else "本地网络权限被拒 → Android 16+ 上 M0 无法发现任何设备"
        )
    }

    // ── 真实 GPS 更新 ──
    // 每次更新刷新坐标；跨格且已入网时重新入网到新格。
    private val gpsListener = object : LocationListener {
        // Both grid ids are derived before lat and lon are overwritten; reversing that order would
        // make old and new always equal and suppress the rejoin.
        override fun onLocationChanged(loc: Location) {
            if (!usingGps) return // 非 GPS 模式不响应真实定位更新
            val newLat = loc.latitude
            val newLon = loc.longitude
            val oldGrid = channel.deriver.deriveGridId(GeoPoint(lat, lon))
            val newGrid = channel.deriver.deriveGridId(GeoPoint(newLat, newLon))
            lat = newLat; lon = newLon
            if (newGrid != oldGrid) {
                appendLog("GPS 跨格  $oldGrid → $newGrid   ($newLat, $newLon)")
                // joinSafely suspends, so it runs in a coroutine, and joined is read when that
                // coroutine runs, not when the fix arrived.
                lifecycleScope.launch {
                    if (joined) joinSafely(GeoPoint(lat, lon))
                }
            }
            runOnUiThread { renderAll() }
        }
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) { /* noop */ }
        override fun onProviderEnabled(provider: String) { /* noop */ }
        override fun onProviderDisabled(provider: String) { /* noop */ }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildUi()

        // Uses the application context, so the transport keeps no reference to this activity.
        transport = NsdTransport(applicationContext)
        channel = PositionChannelEntry(transport)

        // 传输层故障上报接入通道。
        transport.setFaultSink { code, detail, fatal ->
            runOnUiThread {
                channel.reportFault(code, detail, fatal)
                renderHealth()
            }
        }

        // The channel receives lifecycleScope, which is cancelled when the activity is destroyed.
        channel.start(lifecycleScope)

        // 订阅对端出现/消失与故障事件 → 界面日志
        channel.subscribe(object : M0Listener {
            override fun onPeer(event: PeerPresenceEvent) {
                runOnUiThread {
                    when (event) {
                        is PeerAppeared -> appendLog("APPEARED  ${event.presence.value.take(8)} @ ${event.matchedGrid}")
                        is PeerGone -> appendLog("GONE      ${event.presence.value.take(8)} (${event.cause})")
                    }
                    renderPeers()
                }
            }
            override fun onFault(health: DiscoveryHealth) {
                runOnUiThread {
                    appendLog("FAULT     ${health.state} ${health.faults.map { it.code }}")
                    renderHealth()
                }
            }
        }, lifecycleScope)

        // 每 500ms 周期刷新界面
        lifecycleScope.launch {
            // delay is cancellable, so this loop ends when lifecycleScope is cancelled at destroy.
            while (true) {
                delay(500)
                renderAll()
            }
        }

        // Only permissions are requested here; location updates start later, when button ⑤ is
        // tapped.
        ensureLocationPermission()
        ensureLocalNetworkPermission()
    }

    override fun onDestroy() {
        stopGpsUpdates()
        // lifecycleScope is already cancelled here; NonCancellable lets the leave still run.
        lifecycleScope.launch(NonCancellable) { channel.stop() }
        super.onDestroy()
    }

    private fun buildUi() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 40, 40, 40)
        }

        gridText = TextView(this); root.addView(gridText)
        peerText = TextView(this); root.addView(peerText)
        healthText = TextView(this); root.addView(healthText)
        channelText = TextView(this); root.addView(channelText)

        // ① 加入/离开网格
        root.addView(Button(this).apply {
            text = "① 加入网格 / 离开网格　（验 P0 + 幂等）"
            setOnClickListener {
                lifecycleScope.launch {
                    // Each tap toggles on joined: it either joins at the current point or leaves,
                    // then flips the flag.
                    if (!joined) {
                        joinSafely(GeoPoint(lat, lon))
                        joined = true
                        appendLog("JOIN 网格 $lat,$lon → ${channel.deriver.deriveGridId(GeoPoint(lat, lon))}")
                    } else {
                        channel.leave()
                        joined = false
                        appendLog("LEAVE 网格 $lat,$lon")
                    }
                    renderAll()
                }
            }
        })

        // ② 反复进出 100 次
        root.addView(Button(this).apply {
            text = "② 反复进出 100 次　（验 P2 幂等）"
            setOnClickListener {
                lifecycleScope.launch {
                    appendLog("开始 100 次进出…")
                    val t = System.currentTimeMillis()
                    // Every round is a join followed by a leave, and the screen is joined again
                    // once the loop ends; the reported time covers all 100 rounds plus the final
                    // join.
                    repeat(100) {
                        joinSafely(GeoPoint(lat, lon))
                        channel.leave()
                    }
                    joinSafely(GeoPoint(lat, lon)); joined = true
                    appendLog("完成 100 次进出，耗时 ${System.currentTimeMillis() - t}ms")
                    renderAll()
                }
            }
        })

        // ③ 自环探针
        root.addView(Button(this).apply {
            text = "③ 自环探针　（验 P1 故障判定）"
            setOnClickListener {
                lifecycleScope.launch {
                    appendLog("自环探针运行中…")
                    val pass = channel.runSelfLoopProbe()
                    appendLog(if (pass) "自环探针：通过" else "自环探针：失败（已上报故障）")
                    renderAll()
                }
            }
        })

        // ④ 手动改坐标：向北一格（停止跟随 GPS）
        root.addView(Button(this).apply {
            text = "④ 手动改坐标：向北一格　（验 P1 越界，手改）"
            setOnClickListener {
                lifecycleScope.launch {
                    usingGps = false // 手动模式：停止跟随 GPS
                    // For example, 31.2304 becomes 31.2324; whether that crosses a grid boundary
                    // is decided by channel.deriver.
                    lat += 0.002 // 约 222m
                    appendLog("手动移动 → $lat,$lon（关 GPS 模式）")
                    if (joined) joinSafely(GeoPoint(lat, lon))
                    renderAll()
                }
            }
        })

        // ⑤ 用真实 GPS：开始/继续跟随定位
        root.addView(Button(this).apply {
            text = "⑤ 用真实 GPS　（验 P1 越界，真机走动）"
            setOnClickListener {
                // usingGps is set before the start attempt, so if startGpsUpdates bails out the
                // flag stays on with no updates arriving.
                usingGps = true
                startGpsUpdates()
                appendLog("已切到真实 GPS 模式，请拿着手机走动")
            }
        })

        // ⑥ 跳到空旷海域
        root.addView(Button(this).apply {
            text = "⑥ 跳到空旷海域（绝对无邻居）"
            setOnClickListener {
                lifecycleScope.launch {
                    usingGps = false; stopGpsUpdates()
                    // Unlike ④ and ↺, this joins whether or not the screen was joined, and leaves
                    // joined true.
                    lat = -40.0; lon = -20.0
                    appendLog("跳到空旷海域 → $lat,$lon")
                    joinSafely(GeoPoint(lat, lon)); joined = true
                    renderAll()
                }
            }
        })

        // ↺ 复位到硬编码坐标
        root.addView(Button(this).apply {
            text = "↺ 复位到硬编码坐标　（回到 P0 模式）"
            setOnClickListener {
                lifecycleScope.launch {
                    usingGps = false
                    stopGpsUpdates()
                    lat = 31.2304
                    lon = 121.4737
                    appendLog("复位 → $lat,$lon（两台设备应再次同格）")
                    if (joined) joinSafely(GeoPoint(lat, lon))
                    renderAll()
                }
            }
        })

        root.addView(Button(this).apply {
            text = "清空日志"
            setOnClickListener { logText.text = "" }
        })

        logText = TextView(this).apply { textSize = 10f }
        // A height of 0 with weight 1 lets the scroll view fill whatever vertical space the status
        // lines and buttons leave.
        root.addView(ScrollView(this).apply {
            addView(logText)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        })

        setContentView(root)
        // This call returns early, because channel is not yet assigned when buildUi runs.
        renderAll()
    }

    private fun renderAll() {
        if (!::channel.isInitialized) return // buildUi() 在 channel 初始化前就会调用本方法
        // Shows the grid id of the current point as the deriver computes it now, so it follows GPS
        // and button moves.
        val grid = channel.deriver.deriveGridId(GeoPoint(lat, lon))
        gridText.text = "本机网格: $grid   (坐标 $lat, $lon)"
        val ch = M0Config.channelOf()
        channelText.text = "物理通道: $ch   邻域格数: ${channel.localGrids.size}"
        renderPeers()
        renderHealth()
    }

    private fun renderPeers() {
        val peers = channel.livePeers
        peerText.text = "附近蛋仔: $peers"
    }

    private fun renderHealth() {
        val h = channel.health().value // 快照读取（不收集）
        val suffix = if (h.faults.isEmpty()) "" else "   故障=${h.faults.map { it.code }}"
        healthText.text = "健康度: ${h.state}   livePeers=${h.livePeers}$suffix"
    }

    private fun appendLog(line: String) {
        // Keeps only the last five digits of the millisecond clock, e.g. 123456789 becomes 56789;
        // the value wraps every 100 seconds.
        val ts = System.currentTimeMillis() % 100000
        logText.append("[$ts] $line\n")
    }

    private fun ensureLocationPermission() {
        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        if (granted != PackageManager.PERMISSION_GRANTED) {
            locationPermission.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            )
        }
    }

    private fun ensureLocalNetworkPermission() {
        // 36 is the API level check; the permission is named by string, and below that level
        // nothing is requested.
        if (Build.VERSION.SDK_INT >= 36) {
            val granted = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_LOCAL_NETWORK")
            if (granted != PackageManager.PERMISSION_GRANTED) {
                localNetworkPermission.launch("android.permission.ACCESS_LOCAL_NETWORK")
            }
        }
    }

    /**
     * Join errors are logged instead of rethrown, so the caller's steps after the join still run.
     */
    private suspend fun joinSafely(position: GeoPoint) {
        try {
            channel.joinAt(position)
        } catch (e: Exception) {
            appendLog("JOIN 失败：${e.message}")
        }
    }

    private fun startGpsUpdates() {
        // The safe cast gives null instead of throwing if the service is missing or of another
        // type.
        val lm = getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (lm == null) {
            appendLog("本机没有 LocationManager")
            return
        }
        locationManager = lm
        // Only fine location is checked, even though the request at startup also asks for coarse
        // location.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            appendLog("缺少定位权限，无法使用 GPS")
            return
        }
        try {
            // Minimum interval 1000 ms and minimum distance 1 m, delivered on the main looper. If
            // this first call throws, the network provider is never requested, because both calls
            // share one try.
            lm.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                1000L, 1f, gpsListener, mainLooper
            )
            // 同时请求 NETWORK_PROVIDER，任一 provider 有更新即可触发回调。
            lm.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                1000L, 1f, gpsListener, mainLooper
            )
        } catch (e: Exception) {
            appendLog("GPS 启动失败：${e.message}")
        }
    }

    private fun stopGpsUpdates() {
        // Failures from removeUpdates are swallowed, so stopping is harmless when nothing was
        // registered.
        locationManager?.let { lm ->
            runCatching { lm.removeUpdates(gpsListener) }
        }
        locationManager = null
    }
}
