package com.selrivan.rumima

import android.content.Context

// Estado Pro / ProNavi; ambos ligados por padrão.
object Pro {
    private const val PREFS = "rumima_pro"
    private const val KEY_NAVI = "navi_test"

    // Dias de liberação do Anki, contados a partir do PRIMEIRO USO da integração.
    const val ANKI_TRIAL_DAYS = 10L
    /**
     * Stored in epoch seconds, not milliseconds; ankiTrialDaysLeft divides the current millis by
     * 1000 before subtracting.
     */
    private const val KEY_ANKI_TRIAL = "anki_trial_start" // epoch-s do primeiro abrir do Anki

    var isPro: Boolean = true
    var isNavi: Boolean = true

    // Build Tester: o badge mostra os dias restantes.
    var testerDaysLeft: Long = 0L
        private set

    fun isProNavi(): Boolean = isPro && isNavi

    fun badge(): String = when {
        // On a Tester build, the badge checks isPro before the ProNavi and Pro cases, so a tester
        // never sees those labels.
        Tester.isBuild() && isPro -> "🧪 Tester · ${testerDaysLeft} d"
        Tester.isBuild() -> "🔒 Free · test ended"
        isProNavi() -> "🗺 ProNavi"
        isPro -> "✨ Pro"
        else -> "🔒 Free"
    }

    fun badgeColor(): Int = when {
        isProNavi() -> 0xFF148278.toInt()
        isPro -> 0xFF96783C.toInt()
        else -> 0xFF50505A.toInt()
    }

    // Carrega o estado salvo.
    fun load(ctx: Context) {
        isNavi = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_NAVI, true)
        if (Tester.isBuild()) {
            // Only Tester builds overwrite isPro here; elsewhere it keeps its in-memory value,
            // true by default.
            isPro = !Tester.expired(ctx)        // liberado EXCETO se o teste venceu
            testerDaysLeft = Tester.daysLeft(ctx)
        }
    }

    // Add-on do Anki por TEMPO: libera os dias definidos (ANKI_TRIAL_DAYS) a partir do
    // PRIMEIRO USO da integração.
    fun ankiTrialStarted(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains(KEY_ANKI_TRIAL)

    // Dias restantes do trial a partir do primeiro uso (ANKI_TRIAL_DAYS se não iniciado, 0 = expirado).
    fun ankiTrialDaysLeft(ctx: Context): Long {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!p.contains(KEY_ANKI_TRIAL)) return ANKI_TRIAL_DAYS
        // A clock set earlier than the start time clamps elapsed to zero instead of adding days.
        val elapsed = (System.currentTimeMillis() / 1000 - p.getLong(KEY_ANKI_TRIAL, 0)).coerceAtLeast(0)
        // Whole days only: started 25 hours ago gives 10 - 1 = 9; after 10 full days the result
        // stays at 0.
        return (ANKI_TRIAL_DAYS - elapsed / 86400).coerceAtLeast(0)
    }

    // Abre/inicia o trial no primeiro uso (idempotente). Retorna os dias restantes.
    fun ankiTrialBegin(ctx: Context): Long {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Writes only when the key is absent, so repeated calls never restart the trial.
        if (!p.contains(KEY_ANKI_TRIAL)) p.edit().putLong(KEY_ANKI_TRIAL, System.currentTimeMillis() / 1000).apply()
        return ankiTrialDaysLeft(ctx)
    }

    fun setNavi(ctx: Context, on: Boolean) {
        isNavi = on
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_NAVI, on).apply()
    }
}
