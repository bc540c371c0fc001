package com.example.unitv.activities

import app.vod.ui.ParamountFragment

/** The Paramount grid (ParamountFragment) on its own screen. */
class ParamountActivity : StreamingHostActivity(::ParamountFragment)
