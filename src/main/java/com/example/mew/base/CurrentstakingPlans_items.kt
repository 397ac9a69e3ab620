/*
 * Holds one current staking plan as strings: plan and customer ids, reference, description,
 * deposit, earning, status, end and closed dates, and plan data.
 */
package com.example.mew.base

class CurrentstakingPlans_items(
    var staking_CurrentPlanID: String, var staking_CurrentCustomerID: String, var staking_CurrentRef: String,
    var staking_CurrentDescription: String, var staking_CurrentEDCdeposit: String, var staking_CurrentEDCearning: String,
    var staking_CurrentStatus: String, var staking_CurrentEndDate: String, var staking_CurrentClosedDate: String,
    var staking_CurrentPlanDATA: String)
