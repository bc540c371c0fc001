package com.example.unitv.activities

/** The manual login screen under the name layoutPrincipal 1 routes to. */
class NativeActivity : LoginActivity()
