package com.ixviria.app.ui

import androidx.compose.runtime.Composable

// PLACEHOLDER until written
@Composable
fun LoginScreen(onSignedIn: () -> Unit) {}
