/*
 * Wallet success screen with a back icon, a home card and back-key handling; each exit starts an
 * activity and then calls finish(), so this instance does not stay on the back stack.
 */
package com.example.mew.NFT

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.example.mew.R

class nft_success_metamask_wallet : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nft_success_metamask_wallet)

        findViewById<ImageView>(R.id.btn_walletBack).setOnClickListener {
          startActivity(Intent(this@nft_success_metamask_wallet, nft_success_metamask_wallet::class.java))
            finish()
        }
        findViewById<CardView>(R.id.btn_WalletBackHome).setOnClickListener {
            // The home card continues to nft_checkOut.
            startActivity(Intent(this@nft_success_metamask_wallet, nft_checkOut::class.java))
            finish()
        }
    }


    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {

                startActivity(Intent(this@nft_success_metamask_wallet, nft_success_metamask_wallet::class.java))
                finish()
                // Returning true consumes the back key release; every other key falls through to
                // the superclass.
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }

    }
}
