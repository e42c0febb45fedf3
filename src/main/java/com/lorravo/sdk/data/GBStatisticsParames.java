/*
 * Plain data holder that the game fills through setters. The pay fields (order number, amount,
 * currency, product count) are what GBAppsFlyer.doTjPay reads; roleName and serverId can also be
 * read back, while paymentType, roleId and roleLevel have setters only. toString delegates to
 * JsonUtil.toJson2, as Result does.
 */
package com.lorravo.sdk.data;

import cn.pridalor.util.JsonUtil;

/** What the game reports for statistics: a paid order, or the role entering a server. */
public class GBStatisticsParames {
    private String payOrderNumber;
    /**
     * Kept as text; doTjPay reports this string as the revenue.
     */
    private String payAmount;
    private String paymentType;
    private String currencyType;
    /**
     * Quantity for the purchase event; an int, so 0 unless set.
     */
    private int productNum;
    private String roleName;
    private String roleId;
    private String serverId;
    private String roleLevel;

    public String getPayOrderNumber() {
        return payOrderNumber;
    }

    public void setPayOrderNumber(String payOrderNumber) {
        this.payOrderNumber = payOrderNumber;
    }

    public String getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(String payAmount) {
        this.payAmount = payAmount;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public void setCurrencyType(String currencyType) {
        this.currencyType = currencyType;
    }

    public int getProductNum() {
        return productNum;
    }

    public void setProductNum(int productNum) {
        this.productNum = productNum;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    @Override
    public String toString() {
        return JsonUtil.toJson2(this);
    }
}
