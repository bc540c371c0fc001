package com.example.unitv.network

/** The activation panel's api/ (RetrofitClient.getPanelApi); no request of it is used by the app. */
interface PanelApiService
