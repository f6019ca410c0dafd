package com.ixviria.app.ui

import androidx.compose.runtime.Composable

// PLACEHOLDER until written
@Composable
fun RecordsScreen(query: RecordsQuery, onQueryChange: (RecordsQuery) -> Unit, onOpenRecord: (String) -> Unit) {}
