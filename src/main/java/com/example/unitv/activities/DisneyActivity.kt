package com.example.unitv.activities

import app.vod.ui.DisneyFragment

/** The Disney grid (DisneyFragment) on its own screen. */
class DisneyActivity : StreamingHostActivity(::DisneyFragment)
