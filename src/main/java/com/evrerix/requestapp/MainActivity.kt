package com.evrerix.requestapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.evrerix.requestapp.ui.navigation.AppNavigation
import com.evrerix.requestapp.ui.theme.RequestAppTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            RequestAppTheme {
                AppNavigation()
            }
        }
    }
}
