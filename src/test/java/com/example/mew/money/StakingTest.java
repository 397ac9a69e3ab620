/*
 * Drives the staking screens end to end under Robolectric against the stub server, each test as a
 * new customer with 1000 EDC and email two-factor turned on. The plan and planRow helpers walk
 * from the guide to the plan list and then to the amount screen of one row. Each call to follow
 * picks up the screen the one before it started, so the steps have to run in screen order. The
 * tests cover staking and closing a stake, the amount rules, wrong or failed codes, an expired
 * session and the rebinding of recycled list rows. The stake helper saves stakes straight over
 * HTTP when only the list matters.
 */
package com.example.mew.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.example.mew.R;
import com.example.mew.staking.StakingGuide;
import com.example.mew.staking.Staking_CloseStake;
import com.example.mew.staking.Staking_InputAmount;
import com.example.mew.staking.Staking_complete;
import com.example.mew.staking.Staking_complete_closePlan;
import com.example.mew.staking.Staking_confirmation;
import com.example.mew.staking.Staking_currentPlan;
import com.example.mew.staking.Staking_main;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StakingTest extends MoneyTestBase {
    /** Waits for the three plans (by duration: 7, 30, 90 days) and returns plan row i. */
    private static View planRow(Staking_main main, int i) {
        // Blocks until all three plans are bound, so that any index from 0 to 2 names a real row
        // in the order the list shows them.
        RecyclerView plans = main.findViewById(R.id.recycleView_stakeplan);
        waitUntil(() -> rows(plans) == 3);
        return row(plans, i);
    }

    /** Opens the plans from the guide and the amount screen of plan row i. */
    private Staking_InputAmount plan(int i) {
        // The guide is built directly, and continuing from it is what starts the plan list.
        StakingGuide guide = Robolectric.buildActivity(StakingGuide.class).setup().get();
        click(guide, R.id.btn_continue);
        Staking_main main = follow(guide, Staking_main.class);
        // The stake button in the row starts the amount screen for that plan, and the next follow
        // picks that screen up.
        planRow(main, i).findViewById(R.id.tbn_stakeNow).performClick();
        Staking_InputAmount input = follow(main, Staking_InputAmount.class);
        // Waiting for the balance text makes sure the wallet reply has come, so the later amount
        // checks run against 1000 EDC and not against an unset balance.
        waitText(input, R.id.txt_staking_balance, "1000.00 EDC");
        return input;
    }

    @Test
    public void stakeIsSavedListedAndClosed() throws Exception {
        signUpCustomer(true);
        // Row 1 is the 30-day plan, following the order planRow gives.
        Staking_InputAmount input = plan(1);
        assertEquals("Unlimited EDC", text(input, R.id.maximum));
        type(input, R.id.Staking_amount, "600");
        // Staking 600 shows 30.00 EDC earned, which is 5% of the amount, and the screen updates it
        // as the amount is typed.
        waitText(input, R.id.staking_earn, "30.00 EDC");
        click(input, R.id.radio_statements);
        // The last code is saved before the request, so newEmailCode can wait for one newer than
        // it.
        String before = server.lastEmailCode(id);
        click(input, R.id.btn_stakeNow_withEmail);
        Staking_confirmation confirmation = follow(input, Staking_confirmation.class);
        type(confirmation, R.id.stake_secretcode, newEmailCode(before));
        click(confirmation, R.id.btn_gotoWallet);
        // The success dialog is answered with its positive button, and only after that is the
        // complete screen looked for.
        answerDialog("You successfully staked a plan.", R.id.dialog_button_positive);
        Staking_complete done = follow(confirmation, Staking_complete.class);
        assertEquals("Saver 30", text(done, R.id.planName_lock));
        assertEquals("N/A", text(done, R.id.max_holdAmount_lock));
        // The server wallet now holds 1000 - 600 = 400.00 EDC.
        assertEquals("400.00", balance());

        click(done, R.id.btn_continue_Stake);
        Staking_main main = follow(done, Staking_main.class);
        click(main, R.id.profits_details);
        Staking_currentPlan current = follow(main, Staking_currentPlan.class);
        RecyclerView stakes = current.findViewById(R.id.recycleView_Currentstakeplan);
        // The customer has just this one stake, so exactly one row is expected.
        waitUntil(() -> rows(stakes) == 1);
        View stake = row(stakes, 0);
        assertEquals("Saver 30", text(stake, R.id.CurrentstakingPlan_Name));
        assertEquals("600.00", text(stake, R.id.CurrentEDCdeposit));
        stake.findViewById(R.id.button_close_stake).performClick();
        Staking_CloseStake close = follow(current, Staking_CloseStake.class);
        // Closing needs a code of its own, so a new marker is taken before asking for it.
        before = server.lastEmailCode(id);
        click(close, R.id.tbn_ClosestakeNow_withEmail);
        Staking_complete_closePlan closing = follow(close, Staking_complete_closePlan.class);
        type(closing, R.id.CloseStake_secretcode, newEmailCode(before));
        click(closing, R.id.btn_submitCloseStake);
        answerDialog("Staking Plan has been successfully closed!", R.id.dialog_button_positive);
        Staking_currentPlan after = follow(closing, Staking_currentPlan.class);
        // With no stakes left, the list is hidden instead of being shown empty.
        waitUntil(() -> after.findViewById(R.id.recycleView_Currentstakeplan).getVisibility() == View.GONE);
        // Closing gives back all 600, so the balance returns to 1000.00.
        assertEquals("1000.00", balance());
    }

    @Test
    public void planRulesAreChecked() throws Exception {
        signUpCustomer(true);
        // Row 0 is the 7-day plan, and its minimum and maximum decide the outcomes of the amounts
        // below.
        Staking_InputAmount input = plan(0);
        type(input, R.id.Staking_amount, "50");
        // 50 is under the plan minimum, so the earnings field shows a hint in place of an amount.
        waitText(input, R.id.staking_earn, "Please enter minimum amount");
        click(input, R.id.radio_statements);
        click(input, R.id.btn_stakeNow_withEmail);
        // The stake button checks the amount again and puts an error on the field instead of
        // moving on.
        assertEquals("Please enter minimum stake amount", error(input, R.id.Staking_amount));
        type(input, R.id.Staking_amount, "6000");
        click(input, R.id.btn_stakeNow_withEmail);
        assertEquals("Please enter maximum stake amount", error(input, R.id.Staking_amount));
        type(input, R.id.Staking_amount, "2000");
        // 2000 is more than the 1000 EDC balance, so the earnings field reports that in place of
        // an amount.
        waitText(input, R.id.staking_earn, "Insufficient balance to stake this amount.");

        // Row 2, the 90-day plan, is listed as not available: its row shows the notice and hides
        // its stake button.
        View closed = planRow(Robolectric.buildActivity(Staking_main.class).setup().get(), 2);
        assertEquals("Plan is not available", text(closed, R.id.txt_inactive));
        assertEquals(View.GONE, closed.findViewById(R.id.tbn_stakeNow).getVisibility());
    }

    @Test
    public void wrongCodeDoesNotStake() throws Exception {
        signUpCustomer(true);
        Staking_InputAmount input = plan(0);
        type(input, R.id.Staking_amount, "100");
        click(input, R.id.radio_statements);
        String before = server.lastEmailCode(id);
        click(input, R.id.btn_stakeNow_withEmail);
        Staking_confirmation confirmation = follow(input, Staking_confirmation.class);
        // The code that was really sent is waited for, so the wrong code is checked against one
        // that was issued.
        newEmailCode(before);
        type(confirmation, R.id.stake_secretcode, "x");
        click(confirmation, R.id.btn_gotoWallet);
        assertEquals("Invalid authentication code.", dialogText(R.id.dialog_message));
        // Nothing was staked, so the balance stays at 1000.00.
        assertEquals("1000.00", balance());
    }

    @Test
    public void expiredSessionLeavesTheStakingScreensStanding() throws Exception {
        signUpCustomer(true);
        StakingGuide guide = Robolectric.buildActivity(StakingGuide.class).setup().get();
        click(guide, R.id.btn_continue);
        Staking_main main = follow(guide, Staking_main.class);
        View plan = planRow(main, 0);
        // The stored session is swapped after the plans have loaded, so the next requests the app
        // makes are refused.
        preference.putString("ACCESS_CODE", "expired");
        plan.findViewById(R.id.tbn_stakeNow).performClick();
        Staking_InputAmount input = follow(main, Staking_InputAmount.class);
        // The refused balance request shows up as this dialog.
        assertEquals("Please contact customer service", dialogText(R.id.dialog_message)); // no balance
        click(input, R.id.btn_Stake_MaxWallet);
        // With no balance known, the max button leaves the amount empty.
        assertEquals("", text(input, R.id.Staking_amount));
        type(input, R.id.Staking_amount, "100");
        click(input, R.id.radio_statements);
        click(input, R.id.btn_stakeNow_withEmail); // its code request is refused
        follow(input, Staking_confirmation.class);

        // Both screens load with the refused session, and their lists have to come up empty.
        Staking_currentPlan current = Robolectric.buildActivity(Staking_currentPlan.class).setup().get();
        Staking_main plans = Robolectric.buildActivity(Staking_main.class).setup().get();
        waitProgressHidden(); // the plans reply has come
        assertEquals(0, rows(plans.findViewById(R.id.recycleView_stakeplan)));
        assertEquals(0, rows(current.findViewById(R.id.recycleView_Currentstakeplan)));
    }

    @Test
    public void amountFromPointIsBelowMinimumAndLostConnectionIsShown() throws Exception {
        signUpCustomer(true);
        Staking_InputAmount input = plan(0);
        // .5 is read as half an EDC, which is under the plan minimum.
        type(input, R.id.Staking_amount, ".5");
        click(input, R.id.radio_statements);
        click(input, R.id.btn_stakeNow_withEmail);
        assertEquals("Please enter minimum stake amount", error(input, R.id.Staking_amount));
        ((EditText) input.findViewById(R.id.Staking_amount)).setError(null);
        click(input, R.id.btn_stakeNow_withGoogle);
        assertEquals("Please enter minimum stake amount", error(input, R.id.Staking_amount));

        type(input, R.id.Staking_amount, "100");
        String before = server.lastEmailCode(id);
        click(input, R.id.btn_stakeNow_withEmail);
        Staking_confirmation confirmation = follow(input, Staking_confirmation.class);
        type(confirmation, R.id.stake_secretcode, newEmailCode(before));
        // Without a connection the submit fails at the network, and the app shows a general
        // dialog.
        withoutConnection(() -> {
            click(confirmation, R.id.btn_gotoWallet);
            assertEquals("Something wrong", dialogText(R.id.dialog_message));
        });
        // The failed submit staked nothing, so the balance is still 1000.00.
        assertEquals("1000.00", balance());
    }

    @Test
    public void reusedPlanCardOfAnActivePlanCanStake() throws Exception {
        signUpCustomer(true);
        Staking_main main = Robolectric.buildActivity(Staking_main.class).setup().get();
        RecyclerView plans = main.findViewById(R.id.recycleView_stakeplan);
        View card = planRow(main, 2); // the plan that is not available
        plans.getAdapter().bindViewHolder(plans.findViewHolderForAdapterPosition(2), 0); // reused for the first plan
        // Rebinding has to undo what was set for the unavailable plan, so the name, the button and
        // the notice all follow the new plan.
        assertEquals("Starter 7", text(card, R.id.stakingPlan_Name));
        assertEquals(View.VISIBLE, card.findViewById(R.id.tbn_stakeNow).getVisibility());
        assertEquals("", text(card, R.id.txt_inactive));
    }

    @Test
    public void reusedStakeRowCountsDownOnlyItsOwnStake() throws Exception {
        signUpCustomer(true);
        stake("1", "100"); // 7 days
        stake("2", "600"); // 30 days, listed first
        Staking_currentPlan current = Robolectric.buildActivity(Staking_currentPlan.class).setup().get();
        RecyclerView stakes = current.findViewById(R.id.recycleView_Currentstakeplan);
        // Reaching row 1 first means both stakes are listed before the first holder is rebound.
        row(stakes, 1);
        RecyclerView.ViewHolder first = stakes.findViewHolderForAdapterPosition(0);
        View reused = first.itemView;
        stakes.getAdapter().bindViewHolder(first, 1); // reused for the 7-day stake
        assertEquals("100.00", text(reused, R.id.CurrentEDCdeposit));
        // The countdown is read after each of 1100 one-millisecond steps. It must always show the
        // 7-day stake, which has less than 7 days left, and never the 30-day stake that row held
        // before.
        for (int ms = 0; ms < 1100; ms++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            String countdown = text(reused, R.id.txt_countdown);
            assertTrue(countdown, countdown.startsWith("6 days"));
        }
    }

    /** Stakes an amount in a plan over HTTP with a new email code. */
    private void stake(String plan, String amount) throws Exception {
        String token = customer.getString("token");
        // A new code is requested first, so lastEmailCode holds the code that the save checks.
        post("api/twofa/email/request/code", token, "customer_id", id, "transaction_type", "3");
        JSONObject reply = post("api/customer/plan/staked/save", token, "customer_id", id, "plan_id", plan,
                "staked_amount", amount, "secret_code", server.lastEmailCode(id), "type", "email");
        // The reply is used as the failure message, so a refused save shows why it failed.
        assertEquals(reply.toString(), "success", reply.getString("status"));
    }
}
