/*
 * Room type converters that store enums as columns. Product, order and signature enums go through
 * integer codes and fromCode. Account, wallet and bill enums go through their names, with a
 * fallback entry for any name that no longer matches.
 */
package com.jalrano.m2.db

import androidx.room.TypeConverter
import com.jalrano.account.AccountStatus
import com.jalrano.account.WalletLevel
import com.jalrano.billing.BillStatus

class M2Converters {
    /**
     * Writes the enum's code property; reading back relies on ProductSource.fromCode.
     */
    @TypeConverter fun sourceToInt(v: ProductSource): Int = v.code
    @TypeConverter fun intToSource(v: Int): ProductSource = ProductSource.fromCode(v)

    @TypeConverter fun statusToInt(v: ProductStatus): Int = v.code
    @TypeConverter fun intToStatus(v: Int): ProductStatus = ProductStatus.fromCode(v)

    @TypeConverter fun stateToInt(v: OrderState): Int = v.code
    @TypeConverter fun intToState(v: Int): OrderState = OrderState.fromCode(v)

    @TypeConverter fun sigStateToInt(v: SignatureState): Int = v.code
    @TypeConverter fun intToSigState(v: Int): SignatureState = SignatureState.fromCode(v)

    /**
     * Stores the entry name, so renaming an entry makes rows written under the old name decode to
     * GUEST.
     */
    @TypeConverter fun accountStatusToString(v: AccountStatus): String = v.name
    @TypeConverter fun stringToAccountStatus(v: String): AccountStatus =
        AccountStatus.entries.firstOrNull { e -> e.name == v } ?: AccountStatus.GUEST

    @TypeConverter fun walletLevelToString(v: WalletLevel?): String? = v?.name
    @TypeConverter fun stringToWalletLevel(v: String?): WalletLevel? =
        v?.let { WalletLevel.entries.firstOrNull { e -> e.name == it } ?: WalletLevel.CLASS_4 }

    @TypeConverter fun billStatusToString(v: BillStatus): String = v.name
    @TypeConverter fun stringToBillStatus(v: String): BillStatus =
        BillStatus.entries.firstOrNull { e -> e.name == v } ?: BillStatus.UNPAID
}
