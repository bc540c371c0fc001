package com.example.unitv.activities

import app.vod.ui.NetflixFragment

/** The Netflix grid (NetflixFragment) on its own screen. */
class NetflixActivity : StreamingHostActivity(::NetflixFragment)
