package com.example.mew.money;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.example.mew.R;
import com.example.mew.staking.StakingGuide;
import com.example.mew.staking.Staking_CloseStake;
import com.example.mew.staking.Staking_InputAmount;
import com.example.mew.staking.Staking_complete;
import com.example.mew.staking.Staking_complete_closePlan;
import com.example.mew.staking.Staking_confirmation;
import com.example.mew.staking.Staking_currentPlan;
import com.example.mew.staking.Staking_main;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StakingTest extends MoneyTestBase {
    private static String text(View row, int viewId) {
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    /** Opens the plans from the guide and the amount screen of plan row i (by duration: 7, 30, 90 days). */
    private Staking_InputAmount plan(int i) {
        StakingGuide guide = Robolectric.buildActivity(StakingGuide.class).setup().get();
        click(guide, R.id.btn_continue);
        Staking_main main = follow(guide, Staking_main.class);
        row(main, R.id.recycleView_stakeplan, 3, i).findViewById(R.id.tbn_stakeNow).performClick();
        Staking_InputAmount input = follow(main, Staking_InputAmount.class);
        waitText(input, R.id.txt_staking_balance, "1000.00 EDC");
        return input;
    }

    @Test
    public void stakeIsSavedListedAndClosed() throws Exception {
        login(true);
        Staking_InputAmount input = plan(1);
        assertEquals("Unlimited EDC", text(input, R.id.maximum));
        ((EditText) input.findViewById(R.id.Staking_amount)).setText("600");
        waitText(input, R.id.staking_earn, "30.00 EDC");
        click(input, R.id.radio_statements);
        String before = server.lastEmailCode(id);
        click(input, R.id.btn_stakeNow_withEmail);
        Staking_confirmation confirmation = follow(input, Staking_confirmation.class);
        ((EditText) confirmation.findViewById(R.id.stake_secretcode)).setText(newEmailCode(before));
        click(confirmation, R.id.btn_gotoWallet);
        assertEquals("You successfully staked a plan.", dialogText(R.id.dialog_message));
        dialogOk();
        Staking_complete done = follow(confirmation, Staking_complete.class);
        assertEquals("Saver 30", text(done, R.id.planName_lock));
        assertEquals("N/A", text(done, R.id.max_holdAmount_lock));
        assertEquals("400.00", balance());

        click(done, R.id.btn_continue_Stake);
        Staking_main main = follow(done, Staking_main.class);
        click(main, R.id.profits_details);
        Staking_currentPlan current = follow(main, Staking_currentPlan.class);
        View stake = row(current, R.id.recycleView_Currentstakeplan, 1, 0);
        assertEquals("Saver 30", text(stake, R.id.CurrentstakingPlan_Name));
        assertEquals("600.00", text(stake, R.id.CurrentEDCdeposit));
        stake.findViewById(R.id.button_close_stake).performClick();
        Staking_CloseStake close = follow(current, Staking_CloseStake.class);
        before = server.lastEmailCode(id);
        click(close, R.id.tbn_ClosestakeNow_withEmail);
        Staking_complete_closePlan closing = follow(close, Staking_complete_closePlan.class);
        ((EditText) closing.findViewById(R.id.CloseStake_secretcode)).setText(newEmailCode(before));
        click(closing, R.id.btn_submitCloseStake);
        assertEquals("Staking Plan has been successfully closed!", dialogText(R.id.dialog_message));
        dialogOk();
        Staking_currentPlan after = follow(closing, Staking_currentPlan.class);
        waitUntil(() -> after.findViewById(R.id.recycleView_Currentstakeplan).getVisibility() == View.GONE);
        assertEquals("1000.00", balance());
    }

    @Test
    public void planRulesAreChecked() throws Exception {
        login(true);
        Staking_InputAmount input = plan(0);
        EditText amount = input.findViewById(R.id.Staking_amount);
        amount.setText("50");
        waitText(input, R.id.staking_earn, "Please enter minimum amount");
        click(input, R.id.radio_statements);
        click(input, R.id.btn_stakeNow_withEmail);
        assertEquals("Please enter minimum stake amount", amount.getError().toString());
        amount.setText("6000");
        click(input, R.id.btn_stakeNow_withEmail);
        assertEquals("Please enter maximum stake amount", amount.getError().toString());
        amount.setText("2000");
        waitText(input, R.id.staking_earn, "Insufficient balance to stake this amount.");

        Staking_main main = Robolectric.buildActivity(Staking_main.class).setup().get();
        View closed = row(main, R.id.recycleView_stakeplan, 3, 2);
        assertEquals("Plan is not available", text(closed, R.id.txt_inactive));
        assertEquals(View.GONE, closed.findViewById(R.id.tbn_stakeNow).getVisibility());
    }

    @Test
    public void wrongCodeDoesNotStake() throws Exception {
        login(true);
        Staking_InputAmount input = plan(0);
        ((EditText) input.findViewById(R.id.Staking_amount)).setText("100");
        click(input, R.id.radio_statements);
        String before = server.lastEmailCode(id);
        click(input, R.id.btn_stakeNow_withEmail);
        Staking_confirmation confirmation = follow(input, Staking_confirmation.class);
        newEmailCode(before);
        ((EditText) confirmation.findViewById(R.id.stake_secretcode)).setText("x");
        click(confirmation, R.id.btn_gotoWallet);
        assertEquals("Invalid authentication code.", dialogText(R.id.dialog_message));
        assertEquals("1000.00", balance());
    }
}
