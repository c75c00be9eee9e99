/*
 * Shows a feed of posts held in a list in the companion object, so posts added here outlive this
 * activity instance within the same process. On create, a coroutine reads the user's credit score
 * and the number of stored attestations from the application, rewrites creditLine, and refreshes
 * the list so shop posts show the new line. The adapter picks a shop row or a plain row from each
 * post's isShop flag, and only shop rows get an order button. Composing inserts a post at the top,
 * and ordering opens the chat screen for the current peer, or stops with a toast if none is
 * paired.
 */
package com.jalrano

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrano.m0.R
import kotlinx.coroutines.launch

class MomentsActivity : AppCompatActivity() {

    data class Post(val author: String, val content: String, val isShop: Boolean)

    private lateinit var adapter: PostAdapter
    /**
     * ShopHolder reads this at bind time, so rows bound before the coroutine finishes show this
     * default until the refresh.
     */
    private var creditLine = "信用分 100 | 已存证 0 份交易凭证"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_moments)
        applyEdgeToEdgeInsets(this, findViewById(android.R.id.content))

        adapter = PostAdapter()
        findViewById<RecyclerView>(R.id.momentsRecyclerView).apply {
            layoutManager = LinearLayoutManager(this@MomentsActivity)
            adapter = this@MomentsActivity.adapter
        }
        findViewById<Button>(R.id.composeButton).setOnClickListener { showComposeDialog() }

        val app = application as VaidApplication
        lifecycleScope.launch {
            val me = app.selfRef()
            val user = app.users().get(me.value)
            // A missing user falls back to 100, the same figure as the default line.
            val credit = user?.creditScore ?: 100
            val attestations = app.attestations().getAll().size
            creditLine = "信用分 $credit | 已存证 $attestations 份交易凭证"
            // Rebinding every row is what pushes the new creditLine into shop rows already on
            // screen.
            runOnUiThread { adapter.notifyDataSetChanged() }
        }
    }

    companion object {
        private val posts = mutableListOf(
            Post("上禾维修站", "今天店里来了只橘猫，蹭完暖气就走，连单都不下。", false),
            Post("上禾维修站", "手机碎屏维修特价中，当天取件。走店铺标签下单，全程留痕有凭证～", true)
        )
    }

    inner class PostAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        // View type 1: shop post with an order button, 0: plain life post
        override fun getItemViewType(position: Int) = if (posts[position].isShop) 1 else 0
        /**
         * Type 1 inflates the shop layout, and any other type falls back to the plain life layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == 1) ShopHolder(inflater.inflate(R.layout.item_post_shop, parent, false))
            else LifeHolder(inflater.inflate(R.layout.item_post_life, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val p = posts[position]
            // The holder's class, fixed by the view type, decides which bind runs.
            if (holder is ShopHolder) holder.bind(p)
            if (holder is LifeHolder) holder.bind(p)
        }

        override fun getItemCount() = posts.size
    }

    private inner class ShopHolder(v: View) : RecyclerView.ViewHolder(v) {
        fun bind(post: Post) {
            itemView.findViewById<TextView>(R.id.shopAuthorText).text = post.author
            itemView.findViewById<TextView>(R.id.shopContentText).text = post.content
            itemView.findViewById<TextView>(R.id.shopCreditText).text = creditLine
            // The listener ignores the post, so every shop row starts the same order flow.
            itemView.findViewById<Button>(R.id.orderFromShopButton).setOnClickListener { orderFromShop() }
        }
    }

    private inner class LifeHolder(v: View) : RecyclerView.ViewHolder(v) {
        fun bind(post: Post) {
            itemView.findViewById<TextView>(R.id.lifeAuthorText).text = post.author
            itemView.findViewById<TextView>(R.id.lifeContentText).text = post.content
        }
    }

    private fun showComposeDialog() {
        val input = EditText(this).apply { hint = "这一刻的想法…" }
        val chkShop = CheckBox(this).apply { text = "发小店动态（带下单入口）" }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
            addView(input)
            addView(chkShop)
        }
        val dialog = androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("发动态")
            .setView(box)
            .setPositiveButton("发布") { _, _ ->
                val text = input.text.toString().trim()
                // The text is trimmed first, so whitespace-only input counts as empty and no post
                // is added.
                if (text.isEmpty()) { Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show(); return@setPositiveButton }
                posts.add(0, Post("我", text, chkShop.isChecked))
                // This must follow the add at index 0 so the adapter's count matches the list.
                adapter.notifyItemInserted(0)
            }
            .setNegativeButton("取消", null)
            .create()
        // Asks for the keyboard to open with the dialog and for the window to resize around it.
        dialog.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        dialog.show()
        input.requestFocus()
    }

    private fun orderFromShop() {
        val app = application as VaidApplication
        val peerRef = app.currentPeerRefValue()
        // A null peer ref stops here with a toast, and no chat screen is started.
        if (peerRef == null) {
            Toast.makeText(this, "请先与对方完成配对", Toast.LENGTH_SHORT).show()
            return
        }
        startActivity(Intent(this, ChatActivity::class.java).apply {
            // Passes the peer ref and open_order set to true as extras for ChatActivity.
            putExtra("peer_ref", peerRef)
            putExtra("open_order", true)
        })
    }
}
