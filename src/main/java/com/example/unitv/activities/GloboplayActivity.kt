package com.example.unitv.activities

import app.vod.ui.GloboplayFragment

/** The Globoplay grid (GloboplayFragment) on its own screen. */
class GloboplayActivity : StreamingHostActivity(::GloboplayFragment)
