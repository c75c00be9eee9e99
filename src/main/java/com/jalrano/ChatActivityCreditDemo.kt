/*
 * Records a local-only default or fulfillment mark for a peer, then refreshes the credit banner
 * and reports the resulting score.
 */
package com.jalrano

import com.jalrano.m3.pay.db.UserEntity

/**
 * 演示专用：给对方打信用标记，**仅本机视图**。
 *
 * which == 0 时记一次违约（[UserDao.markDefault]），否则记一次履约
 * （[UserDao.rewardFulfillment]），随后刷新信用横幅并提示当前分数。
 */
suspend fun ChatActivity.applyCreditDemoMark(peer: String, which: Int) {
    val dao = (application as VaidApplication).users()
    // Ensures a row for the peer exists before either mark is applied to it.
    dao.insertIgnore(UserEntity(peerRef = peer))
    if (which == 0) dao.markDefault(peer, 30) else dao.rewardFulfillment(peer, 30)
    refreshCreditBanner()
    val score = dao.get(peer)?.creditScore
    addSystemMessage("ℹ️ 已更新对方信用标记（当前 $score/100，仅本机视图）")
}
