/*
 * Walks the NFT store under Robolectric: splash and onboarding, the category and item lists, item
 * details and preview, the cart, buy now, and the MetaMask address step that ends on the success
 * screens. Lists fill in asynchronously, so rowTexts waits for the rows before reading them.
 * Adding to the cart moves on only after the main looper is advanced. The last test uses
 * expireWhileReplyIsQueued to end the session while a reply is still queued, then checks that the
 * screens stay up after the refused requests.
 */
package com.example.mew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.example.mew.NFT.nft_SplashScreen;
import com.example.mew.NFT.nft_char_info;
import com.example.mew.NFT.nft_character_preview;
import com.example.mew.NFT.nft_checkOut;
import com.example.mew.NFT.nft_complete_buynow;
import com.example.mew.NFT.nft_enter_metamask;
import com.example.mew.NFT.nft_main;
import com.example.mew.NFT.nft_onboarding;
import com.example.mew.NFT.nft_success_checkout;
import com.example.mew.NFT.nft_success_metamask_wallet;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NftTest extends AppTestBase {
    /**
     * A wallet address the continue button accepts, used wherever a flow must get past the address
     * check.
     */
    private static final String METAMASK = "0x52908400098527886E0F7030069857D2E4169EE7";

    @Test
    public void homeTabOpensStoreAndCartIsCheckedOut() throws Exception {
        signUp(null);
        MainActivity home = openHome();
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(R.id.bottom_navigation_item_NFT);
        nft_SplashScreen splash = follow(home, nft_SplashScreen.class);
        nft_onboarding onboarding = follow(splash, nft_onboarding.class);
        // Three presses of next reach the last page, where next is disabled and the lets-go button
        // appears.
        for (int page = 0; page < 3; page++) click(onboarding, R.id.activity_NFTonboarding_textView_next);
        assertFalse(onboarding.findViewById(R.id.activity_NFTonboarding_textView_next).isEnabled());
        assertEquals(View.VISIBLE, onboarding.findViewById(R.id.button_lets_go_NFT).getVisibility());
        click(onboarding, R.id.button_lets_go_NFT);
        nft_main store = follow(onboarding, nft_main.class);
        // Reads the last two category rows; trim removes the spaces around the joined names.
        assertEquals("Heroes Pets", rowTexts(store, R.id.recycleView_NFTcategory, R.id.list_notSelected_category_name, 2).trim());
        assertEquals("Knight Mage Fox", rowTexts(store, R.id.NFT_itemList_recycleView, R.id.txt_CharacterName, 3));

        // The category row at index 2 reopens the store for that category, whose last item row is
        // Fox.
        row(store.findViewById(R.id.recycleView_NFTcategory), 2).findViewById(R.id.list_notSelected_category_name).performClick();
        nft_main pets = follow(store, nft_main.class);
        assertEquals("Fox", rowTexts(pets, R.id.NFT_itemList_recycleView, R.id.txt_CharacterName, 1));
        assertEquals("$6.25", text(row(pets.findViewById(R.id.NFT_itemList_recycleView), 0), R.id.txt_USDTprice));
        row(pets.findViewById(R.id.NFT_itemList_recycleView), 0).findViewById(R.id.btn_checkDetails).performClick();
        nft_char_info info = follow(pets, nft_char_info.class);
        assertEquals("NFT ID: 3", text(info, R.id.txt_checkID));

        click(info, R.id.Image_Container);
        nft_character_preview preview = follow(info, nft_character_preview.class);
        click(preview, R.id.btn_previewBack);
        info = follow(preview, nft_char_info.class);
        assertEquals("Fox", text(info, R.id.txt_Check_name));
        click(info, R.id.btn_addToCart);
        assertEquals("Added to cart", dialogText(R.id.dialog_title));
        // The move from the details to the cart is delayed; advancing the main looper by a second
        // lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        nft_checkOut cart = follow(info, nft_checkOut.class);
        // The total fills in after the cart loads, so the test waits for it instead of reading it
        // at once.
        waitUntil(() -> text(cart, R.id.txt_total_EDCamount).equals("25.0 EDC"));
        assertEquals("Fox", rowTexts(cart, R.id.NFT_CartItem_recycleView, R.id.txt_NFT_NAME, 1));

        click(cart, R.id.btn_ConfirmPurchase);
        nft_enter_metamask address = follow(cart, nft_enter_metamask.class);
        type(address, R.id.edit_metamaskAddress, METAMASK);
        click(address, R.id.btn_continueMetamask);
        nft_success_checkout done = follow(address, nft_success_checkout.class);
        click(done, R.id.btn_backtoHome);
        follow(done, nft_main.class);
    }

    @Test
    public void laterLaunchSkipsOnboardingAndCartItemIsRemoved() throws Exception {
        signUp(null);
        // With this flag set, the splash goes straight to the store.
        preference.putBoolean("KEY_FIRST_TIME_NFT", true);
        nft_SplashScreen splash = Robolectric.buildActivity(nft_SplashScreen.class).setup().get();
        nft_main store = follow(splash, nft_main.class);
        // Called only to wait until three items have loaded before the first one is tapped.
        rowTexts(store, R.id.NFT_itemList_recycleView, R.id.txt_CharacterName, 3);
        row(store.findViewById(R.id.NFT_itemList_recycleView), 0).findViewById(R.id.btn_checkDetails).performClick();
        nft_char_info info = follow(store, nft_char_info.class);
        click(info, R.id.btn_addToCart);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        nft_checkOut cart = follow(info, nft_checkOut.class);
        click(cart, R.id.btn_cartBack);
        info = follow(cart, nft_char_info.class);

        // The same item again: the server refuses it and the screen stays.
        click(info, R.id.btn_addToCart);
        answerDialog("This item is already in your cart.", R.id.dialog_button_positive);
        click(info, R.id.btn_charInfo_cart);
        cart = follow(info, nft_checkOut.class);
        View knight = row(cart.findViewById(R.id.NFT_CartItem_recycleView), 0);
        knight.findViewById(R.id.img_RemoveItem).performClick();
        // Confirming the removal reopens the cart screen, which the test follows.
        clickDialog(R.id.btn_YesRemove);
        nft_checkOut emptied = follow(cart, nft_checkOut.class);
        // When the cart is empty the purchase button is gone and the empty-cart text shows.
        waitUntil(() -> emptied.findViewById(R.id.btn_ConfirmPurchase).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, emptied.findViewById(R.id.txt_emptyCart).getVisibility());
    }

    @Test
    public void buyNowChecksTheMetamaskAddress() throws Exception {
        signUp(null);
        nft_main store = Robolectric.buildActivity(nft_main.class).setup().get();
        rowTexts(store, R.id.NFT_itemList_recycleView, R.id.txt_CharacterName, 3);
        // The item at index 1 is the one whose buy-now summary shows 60 EDC.
        row(store.findViewById(R.id.NFT_itemList_recycleView), 1).findViewById(R.id.btn_checkDetails).performClick();
        nft_char_info info = follow(store, nft_char_info.class);
        click(info, R.id.btn_BuyNow);
        nft_complete_buynow summary = follow(info, nft_complete_buynow.class);
        assertEquals("60 EDC", text(summary, R.id.txt_Complete_EDCamount));
        click(summary, R.id.btn_ConfirmPurchase);
        nft_enter_metamask address = follow(summary, nft_enter_metamask.class);

        click(address, R.id.btn_continueMetamask);
        // An empty address is reported on the field, while a malformed one is refused in a dialog.
        assertEquals("Please enter wallet address.", error(address, R.id.edit_metamaskAddress));
        type(address, R.id.edit_metamaskAddress, "0x1234");
        click(address, R.id.btn_continueMetamask);
        assertEquals("The MetaMask wallet address is invalid.", dialogText(R.id.dialog_message));
        type(address, R.id.edit_metamaskAddress, METAMASK);
        click(address, R.id.btn_continueMetamask);
        follow(address, nft_success_checkout.class);
    }

    /** Waits for the list to show the given number of rows, and returns their texts of one view joined by spaces. */
    private static String rowTexts(Activity screen, int list, int textView, int rows) {
        RecyclerView view = screen.findViewById(list);
        // Waiting for at least rows items, not exactly that many, lets the method read a list that
        // holds more.
        waitUntil(() -> view.getAdapter() != null && view.getAdapter().getItemCount() >= rows);
        StringBuilder texts = new StringBuilder();
        // The start index is the count minus rows, so with 5 items and rows 3 it reads indices 2,
        // 3 and 4; the first text gets no leading space.
        for (int i = view.getAdapter().getItemCount() - rows; i < view.getAdapter().getItemCount(); i++) {
            texts.append(i == view.getAdapter().getItemCount() - rows ? "" : " ").append(text(row(screen.findViewById(list), i), textView));
        }
        return texts.toString();
    }


    @Test
    public void metamaskWalletSuccessStaysOnBackAndGoesHomeToTheCart() throws Exception {
        signUp(null);
        nft_success_metamask_wallet success = Robolectric.buildActivity(nft_success_metamask_wallet.class).setup().get();
        // Back leaves the user on the success screen.
        click(success, R.id.btn_walletBack);
        follow(success, nft_success_metamask_wallet.class);
        click(success, R.id.btn_WalletBackHome);
        nft_checkOut cart = follow(success, nft_checkOut.class);
        click(cart, R.id.btn_cartBack); // opened without extras: back goes to the store
        follow(cart, nft_main.class);
    }

    @Test
    public void categorySurvivesThePreviewAndExpiredSessionLeavesTheCartStanding() throws Exception {
        JSONObject login = signUp(null);
        nft_main store = Robolectric.buildActivity(nft_main.class).setup().get();
        rowTexts(store, R.id.NFT_itemList_recycleView, R.id.txt_CharacterName, 3);
        row(store.findViewById(R.id.NFT_itemList_recycleView), 0).findViewById(R.id.btn_checkDetails).performClick();
        // The intent is kept so the details screen can be built from it twice, and so its category
        // extra can be compared with the one buy now passes on.
        Intent details = nextScreen(store);
        String category = details.getStringExtra("NFT_categoryID");
        nft_char_info info = Robolectric.buildActivity(nft_char_info.class, details).setup().get();
        click(info, R.id.Image_Container);
        nft_character_preview preview = follow(info, nft_character_preview.class);
        click(preview, R.id.btn_previewBack);
        info = follow(preview, nft_char_info.class);
        click(info, R.id.btn_BuyNow);
        // The category has to survive the trip through the preview to reach the buy-now intent
        // under the NFT_CATEGORY key.
        assertEquals(category, nextScreen(info).getStringExtra("NFT_CATEGORY"));

        // The session ends while the rate reply is on its way, so the removal is refused.
        info = Robolectric.buildActivity(nft_char_info.class, details).setup().get();
        click(info, R.id.btn_addToCart);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        nft_checkOut cart = follow(info, nft_checkOut.class);
        row(cart.findViewById(R.id.NFT_CartItem_recycleView), 0).findViewById(R.id.img_RemoveItem).performClick();
        clickDialog(R.id.btn_YesRemove);
        // Only create() is called, so the reopened cart is not resumed before the session is ended
        // below.
        Robolectric.buildActivity(nft_checkOut.class, nextScreen(cart)).create();
        expireWhileReplyIsQueued(login);
        waitProgressHidden(); // the loader is hidden
        // Likewise the cart request of a new session.
        login = logInOverHttp(username(login));
        // A cart opened without extras, again stopped after create() so its request is pending
        // when the session ends.
        Robolectric.buildActivity(nft_checkOut.class).create();
        expireWhileReplyIsQueued(login);
        waitProgressHidden();
        // And the rate request on the ended session.
        nft_checkOut refused = Robolectric.buildActivity(nft_checkOut.class).setup().get();
        waitProgressHidden();
        assertEquals(0, rows(refused.findViewById(R.id.NFT_CartItem_recycleView)));
    }

    /** Lets the reply in flight arrive without handling it, then ends the session as an expiry would. */
    private static void expireWhileReplyIsQueued(JSONObject login) throws Exception {
        Thread.sleep(1000);
        // Logging out this login's token makes the session the app holds invalid before the queued
        // reply is handled.
        post("api/auth/logout", login.getString("token"));
    }
}
