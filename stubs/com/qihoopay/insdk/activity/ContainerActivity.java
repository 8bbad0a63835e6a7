/*
 * Stand-in for the 360 game-centre SDK's screen (login, pay, user centre, exit dialog): a plain
 * activity that only receives the intent the app built. What the player picks there is handed
 * back through Matrix.answer.
 */
package com.qihoopay.insdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
