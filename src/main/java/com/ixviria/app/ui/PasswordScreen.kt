package com.ixviria.app.ui

import androidx.compose.runtime.Composable

// PLACEHOLDER until written
@Composable
fun PasswordScreen(onBack: () -> Unit) {}
