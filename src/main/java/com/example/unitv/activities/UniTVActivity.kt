package com.example.unitv.activities

/** The manual login screen under the name layoutPrincipal 2 routes to. */
class UniTVActivity : LoginActivity()
