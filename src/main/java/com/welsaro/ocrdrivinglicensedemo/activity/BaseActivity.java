/*
 * Empty FragmentActivity subclass that both demo activities here extend, adding nothing.
 */
package com.welsaro.ocrdrivinglicensedemo.activity;

import android.support.v4.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {
}
