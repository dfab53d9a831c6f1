package com.allavel.launcher.features.modules.ai

/**
 * La respuesta de la persona a una peticion de aprobacion. [ALLOW_SESSION]
 * significa "permitir siempre en esta sesion".
 */
enum class Approval { APPROVE, DENY, ALLOW_SESSION }
