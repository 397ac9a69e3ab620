/*
 * Shows the NFT notification layout; onCreate only sets the content view, with no listeners or
 * data.
 */
package com.example.mew.NFT

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.example.mew.R

class  nft_notification : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nft_notification)



    }
}
