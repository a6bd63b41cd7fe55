package com.bririrex.app.ui.activity;

/**
 * The feedback screen as the about screen opens it; the form and its sending are
 * SlideFeedbackActivity's.
 */
public class FeedBackActivity extends SlideFeedbackActivity {
}
