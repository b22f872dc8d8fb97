/*
 * Hosts the registration screen, but jumps straight to MainActivity when SharedPrefs records an
 * automatic login. onCreate first obtains RegisterActivityVM through the factory from Injection,
 * then checks that flag, then colours the status bar on Lollipop and later.
 */
package ir.norsaza.daramad.view.activity

import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager

import ir.norsaza.daramad.internal.Injection
import ir.norsaza.daramad.internal.SharedPrefs
import ir.norsaza.daramad.viewmodel.RegisterActivityVM
import ir.apptik.daramad.R

class RegisterActivity : AppCompatActivity() {

    lateinit var viewModel: RegisterActivityVM

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        // ViewModelProviders keeps the view model across configuration changes, and the factory
        // from Injection supplies how it is constructed.
        viewModel = ViewModelProviders.of(this, Injection.getRegisterActivityVMFactory(this))
            .get(RegisterActivityVM::class.java)

        // finish() does not return from onCreate, so the status-bar setup below still runs in the
        // auto-login case.
        if (SharedPrefs(this).getBoolean(SharedPrefs.Key.AUTO_LOGGED_IN)) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }
    }
}
