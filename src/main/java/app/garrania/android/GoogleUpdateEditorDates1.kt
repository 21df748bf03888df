package app.garrania.android
