package com.bririrex.app.ui.activity;

/**
 * SIM management for cards of the Ucpaas operator; it shows the same traffic as for the
 * maker's own cards.
 */
public class SimManage4UcpaasActivity extends SimManageActivity {
}
