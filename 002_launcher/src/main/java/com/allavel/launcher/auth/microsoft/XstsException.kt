package com.allavel.launcher.auth.microsoft

import com.allavel.launcher.i18n.UserFacingException

/** Errore `XErr` restituito da XSTS, con il messaggio corrispondente. */
class XstsException(val xerr: Long) : UserFacingException(XstsErrors.message(xerr))
