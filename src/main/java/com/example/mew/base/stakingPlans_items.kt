/*
 * Holds eleven staking plan fields as mutable strings, with no parsing or validation.
 */
package com.example.mew.base

/**
 * A plain class, so two instances compare by reference, not by their contents.
 */
class stakingPlans_items(
    var staking_PlanID: String, var staking_PlanName: String, var staking_PlanDuration: String,
    var staking_PlanInterestRate: String, var staking_PlanMin_holding: String, var staking_PlanMax_holding: String,
    var staking_PlanCap_amount: String, var staking_PlanQuota: String, var staking_PlanHighlight: String,
    var staking_Plantype: String, var staking_PlanStatus: String)
