/*
 * Lists the eight plans as member type 1 or 2 crossed with periods 1 to 4, where period 4 marks
 * auto-renew.
 */
package com.syrotro.app.pay

/**
 * 套餐类型：memberType(1普通/2超级) + period(1月/2季/3年/4连续包月)。
 */
enum class MembershipProduct(
    val displayName: String,
    val memberType: Int,
    val period: Int
) {
    NORMAL_MONTHLY("普通会员-连续包月", 1, 4),
    NORMAL_MONTH("普通会员-月卡", 1, 1),
    NORMAL_QUARTER("普通会员-季卡", 1, 2),
    NORMAL_YEAR("普通会员-年卡", 1, 3),

    SUPER_MONTHLY("超级会员-连续包月", 2, 4),
    SUPER_MONTH("超级会员-月卡", 2, 1),
    SUPER_QUARTER("超级会员-季卡", 2, 2),
    SUPER_YEAR("超级会员-年卡", 2, 3);

    val isAutoRenew: Boolean get() = period == 4

    companion object {
        /**
         * Returns null for pairs outside these entries, such as type 3.
         */
        fun fromTypeAndPeriod(type: Int, period: Int): MembershipProduct? =
            entries.find { it.memberType == type && it.period == period }
    }
}
