package app.garrania.android

/** A compose request that reached the app from outside it (a widget's compose link). */
class ExternalCompose
