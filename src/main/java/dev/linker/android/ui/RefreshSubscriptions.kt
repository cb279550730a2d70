package dev.linker.android.ui

import dev.linker.android.LinkerApi
import org.json.JSONObject

/** به‌روزرسانی اشتراک‌ها با آرگومان پیش‌فرض. */
internal suspend fun LinkerApi.refreshSubscriptions(): JSONObject = updateSubscriptions()
