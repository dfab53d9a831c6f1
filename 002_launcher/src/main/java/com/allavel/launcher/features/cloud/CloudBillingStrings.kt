/*
 * Holds the texts of the cloud billing screens as Tr pairs, English first and Spanish second,
 * grouped into balance, top-up, transactions, subscriptions, cards, ordering, server setup, quotes
 * and plan changes. Each entry is a plain val on a singleton object, created once when the object
 * is first accessed and shared by all callers. Entries that contain %s or %d are format patterns.
 * The caller supplies their arguments, and both language variants of an entry take the same
 * arguments in the same order, so one call site serves either language.
 */
package com.allavel.launcher.features.cloud

import com.allavel.launcher.i18n.Tr

/**
 * i18n for the cloud **billing** surface: balance, top-up, invoices,
 * subscriptions, payment methods and ordering plans.
 */
object CloudBillingStrings {

    val billing = Tr("Billing", "Facturación")
    val billingSubtitle = Tr(
        "Balance, payments and invoices of your Allavel account",
        "Saldo, pagos y facturas de tu cuenta de Allavel",
    )

    // ── Balance ──────────────────────────────────────────────────────────────
    val balance = Tr("Cloud balance", "Saldo de Cloud")
    /**
     * One %s placeholder in both variants, so the caller passes a single already formatted amount.
     */
    val flexCredit = Tr("Flex credit: %s", "Crédito Flex: %s")

    val topUp = Tr("Top up", "Recargar")
    val topUpHint = Tr(
        "Pay on Stripe's secure page in your browser. The launcher never sees your card.",
        "Paga en la página segura de Stripe en tu navegador. El launcher nunca ve tu tarjeta.",
    )
    val customAmount = Tr("Other amount (USD)", "Otra cantidad (USD)")
    /**
     * The dollar signs stay literal because a digit follows them; in a Kotlin string, $ followed
     * by a letter or brace would start a template. The range is wording only; nothing in this
     * object enforces it.
     */
    val amountRange = Tr("From $1 to $500", "De 1 $ a 500 $")
    val openingStripe = Tr("Opening Stripe in your browser…", "Abriendo Stripe en tu navegador…")
    val waitingPayment = Tr(
        "Waiting for your payment on Stripe… This page updates by itself.",
        "Esperando tu pago en Stripe… Esta página se actualiza sola.",
    )
    val paymentReceived = Tr("Payment received. Thank you!", "Pago recibido. ¡Gracias!")
    val paymentNotSeen = Tr(
        "No payment arrived yet. If you paid, it can take a minute; refresh later.",
        "Todavía no ha llegado ningún pago. Si pagaste, puede tardar un minuto; actualiza más tarde.",
    )
    val stopWaiting = Tr("Stop waiting", "Dejar de esperar")

    val autoTopup = Tr("Automatic top-up", "Recarga automática")
    val autoTopupHint = Tr(
        "When the balance drops below the threshold, your saved card is charged.",
        "Cuando el saldo baja del umbral, se cobra tu tarjeta guardada.",
    )
    val autoTopupOn = Tr("Top up automatically", "Recargar automáticamente")
    val threshold = Tr("When below (USD)", "Cuando baje de (USD)")
    val amount = Tr("Amount (USD)", "Cantidad (USD)")
    val needsCard = Tr(
        "Needs a saved card. Add one on Stripe first.",
        "Necesita una tarjeta guardada. Añade una en Stripe primero.",
    )
    val saved = Tr("Saved", "Guardado")

    // ── Transactions & invoices ──────────────────────────────────────────────
    val transactions = Tr("Transactions", "Movimientos")
    val noTransactions = Tr("No transactions yet.", "Todavía no hay movimientos.")

    val invoices = Tr("Invoices", "Facturas")
    val noInvoices = Tr("No invoices yet.", "Todavía no hay facturas.")
    val receipt = Tr("Receipt", "Recibo")

    // ── Subscriptions ────────────────────────────────────────────────────────
    val subscriptions = Tr("Subscriptions", "Suscripciones")
    val noSubscriptions = Tr("No subscriptions.", "No hay suscripciones.")
    /**
     * The caller formats the date or time; %s only inserts the resulting text, and endsAt below
     * works the same way.
     */
    val renews = Tr("Renews %s", "Se renueva %s")
    val endsAt = Tr("Ends %s", "Termina %s")
    val cancel = Tr("Cancel", "Cancelar")
    val resume = Tr("Resume", "Reanudar")
    /**
     * A single %s, filled with whatever name the caller shows for the subscription.
     */
    val cancelTitle = Tr("Cancel %s?", "¿Cancelar %s?")
    val cancelBody = Tr(
        "It stays active until the end of the period you paid for, then it isn't renewed.",
        "Sigue activa hasta el final del periodo pagado y después no se renueva.",
    )

    // ── Payment methods ──────────────────────────────────────────────────────
    val cards = Tr("Payment methods", "Métodos de pago")
    val noCards = Tr("No saved cards.", "No hay tarjetas guardadas.")
    /**
     * Three placeholders filled in the same order in both languages: the card label, the final
     * digits, then the expiry text. Reordering them in only one variant would mix up the values.
     */
    val cardLine = Tr("%s ending in %s · expires %s", "%s terminada en %s · caduca %s")
    val defaultCard = Tr("Default", "Predeterminada")
    val makeDefault = Tr("Make default", "Hacer predeterminada")
    val removeCard = Tr("Remove", "Quitar")
    /**
     * Takes only the final digits, matching the second argument of cardLine.
     */
    val removeCardTitle = Tr("Remove the card ending in %s?", "¿Quitar la tarjeta terminada en %s?")
    val removeCardBody = Tr(
        "Automatic top-ups and renewals can't use it any more.",
        "Las recargas automáticas y renovaciones ya no podrán usarla.",
    )
    val manageOnStripe = Tr("Add or manage cards on Stripe", "Añadir o administrar tarjetas en Stripe")

    val gifts = Tr("Gifts & funds", "Regalos y fondos")
    val grants = Tr("Grants", "Subvenciones")
    val perks = Tr("Perks", "Ventajas")
    val opensOnWebsite = Tr("Opens on the Allavel website", "Se abre en el sitio web de Allavel")

    // ── Order / upgrade ──────────────────────────────────────────────────────

    val order = Tr("New server", "Nuevo servidor")
    val orderSubtitle = Tr(
        "Pick a plan, pay securely on Stripe or with your balance, then set up the server",
        "Elige un plan, paga de forma segura en Stripe o con tu saldo y configura el servidor",
    )

    val yourPlans = Tr("Your plans", "Tus planes")
    val yourPlansHint = Tr(
        "Each plan you own runs one server.",
        "Cada plan que tienes ejecuta un servidor.",
    )
    val planInUse = Tr("In use by %s", "En uso por %s")
    val useThisPlan = Tr("Create a server with this plan", "Crear un servidor con este plan")
    val buyPlans = Tr("Plans", "Planes")

    // Plan-card shape.
    val perMonth = Tr("$%s / month", "%s $ / mes")
    /**
     * As in perMonth, the dollar sign comes before %s in English and after it in Spanish, so the
     * caller passes the bare number without a currency symbol. The sequence $% is not a template,
     * because % cannot start an identifier.
     */
    val salePrice = Tr("was $%s", "antes %s $")
    val flex = Tr("Flex: pay per minute", "Flex: paga por minuto")
    val flexHint = Tr(
        "Choose the resources; it's billed from your balance only while the server runs.",
        "Elige los recursos; se cobra de tu saldo solo mientras el servidor está encendido.",
    )
    val custom = Tr("Custom plan", "Plan personalizado")
    val customHint = Tr(
        "Your own amount of memory, CPU and storage, billed monthly.",
        "Tu propia cantidad de memoria, CPU y almacenamiento, con cobro mensual.",
    )
    val ram = Tr("Memory: %s", "Memoria: %s")
    /**
     * %d needs an integer argument, and %% prints one literal percent sign. For example, 150 gives
     * "CPU: 150%" in English and "CPU: 150 %" in Spanish. Passing a string to %d makes Java-style
     * formatting throw.
     */
    val cpu = Tr("CPU: %d%%", "CPU: %d %%")
    val storage = Tr("Storage: %s", "Almacenamiento: %s")
    /**
     * Two amounts filled in order, the monthly figure first and the hourly figure second. For
     * example, 12.00 and 0.017 give "About $12.00 / month ($0.017 / hour)".
     */
    val estimate = Tr("About $%s / month ($%s / hour)", "Unos %s $ / mes (%s $ / hora)")

    // Checkout.
    val buy = Tr("Buy", "Comprar")
    val checkoutTitle = Tr("Buy %s", "Comprar %s")
    /**
     * One %s, the balance text the caller displays next to the option.
     */
    val payWithBalance = Tr("Pay with balance (%s)", "Pagar con saldo (%s)")
    val payWithCard = Tr("Pay by card on Stripe", "Pagar con tarjeta en Stripe")
    val discountCode = Tr("Discount code (optional)", "Código de descuento (opcional)")
    val applyCode = Tr("Apply", "Aplicar")
    /**
     * Two amounts in order: the discount, printed after the minus sign, then the price left to
     * pay. Both variants keep this order.
     */
    val discountOk = Tr("Discount: −$%s · You pay $%s", "Descuento: −%s $ · Pagas %s $")
    /**
     * %s carries the reason text the caller has for rejecting the code.
     */
    val discountBad = Tr("This code can't be used: %s", "Este código no se puede usar: %s")
    val total = Tr("Total: $%s", "Total: %s $")
    val notEnoughBalance = Tr(
        "Your balance is too low. Top up first or pay by card.",
        "Tu saldo es insuficiente. Recarga primero o paga con tarjeta.",
    )
    /**
     * Spanish keeps %s at the start like English; with a single placeholder, its position never
     * changes which argument goes where.
     */
    val bought = Tr("%s is yours. Now create the server.", "%s ya es tuyo. Ahora crea el servidor.")

    // Create-server setup (name, software and region).
    val setupTitle = Tr("Set up your server", "Configura tu servidor")
    val serverName = Tr("Server name", "Nombre del servidor")
    val software = Tr("Software", "Software")
    val region = Tr("Region", "Región")
    val anyRegion = Tr("Automatic", "Automática")
    /**
     * Two placeholders in order, the region text and then the free space figure printed before
     * "GB".
     */
    val regionLine = Tr("%s · %s GB free", "%s · %s GB libres")
    val mcSubdomain = Tr("Address (optional)", "Dirección (opcional)")
    val create = Tr("Create server", "Crear servidor")
    /**
     * Spanish moves %s to the end of the sentence. Because there is only one placeholder, both
     * variants still take the same single argument.
     */
    val created = Tr("%s was created", "Se creó %s")
    /**
     * Same single %s as created; the caller picks this text instead when the server waits for
     * capacity.
     */
    val queued = Tr(
        "%s is waiting for a free spot and starts automatically",
        "%s espera un hueco libre y se iniciará automáticamente",
    )
    val freeServer = Tr("Free server", "Servidor gratis")

    // Enzica quote.
    val aiQuote = Tr("Not sure? Ask Enzica", "¿No lo tienes claro? Pregunta a Enzica")
    val aiQuoteHint = Tr(
        "Describe your server and get a suggested size.",
        "Describe tu servidor y recibe un tamaño sugerido.",
    )
    val players = Tr("Players at once", "Jugadores a la vez")
    val modded = Tr("Mods or modpack", "Mods o modpack")
    val notes = Tr("What do you want to play?", "¿Qué quieres jugar?")
    val getQuote = Tr("Suggest a plan", "Sugerir un plan")
    /**
     * Mixes types: the first and third arguments go through %s, while the second must be an
     * integer for %d, and %% prints a literal percent sign. For example, "4 GB", 200, "20 GB"
     * gives "Suggested: 4 GB RAM, 200% CPU, 20 GB storage".
     */
    val quoteResult = Tr("Suggested: %s RAM, %d%% CPU, %s storage", "Sugerido: %s de RAM, %d %% de CPU, %s de almacenamiento")
    val useQuote = Tr("Use these resources", "Usar estos recursos")

    // Plan-change / upgrade on an existing server.
    val planCard = Tr("Plan and resources", "Plan y recursos")
    val currentPlan = Tr("Current plan: %s", "Plan actual: %s")
    val changePlan = Tr("Change plan", "Cambiar plan")
    /**
     * One %s, the name of the target plan the caller offers.
     */
    val moveToPlan = Tr("Move to %s", "Pasar a %s")
    val buyNewPlan = Tr("Buy a new plan", "Comprar un plan nuevo")
    val switchToFlexibleMinute = Tr("Switch to per-minute billing", "Pasar a pago por minuto")
    /**
     * Has the same text in both languages as the expand entry below, but is a separate value, so
     * rewording one leaves the other unchanged.
     */
    val expandAction = Tr("Add resources", "Añadir recursos")
    val moveToFlex = Tr("Switch to Flex", "Cambiar a Flex")
    val moveToFree = Tr("Switch to the free tier", "Cambiar al nivel gratis")
    val changePlanTitle = Tr("Change this server's plan?", "¿Cambiar el plan de este servidor?")
    val changePlanBody = Tr(
        "The server restarts with the new resources. Its address may change.",
        "El servidor se reinicia con los nuevos recursos. Su dirección puede cambiar.",
    )
    val buyPlanFirst = Tr(
        "Buy a plan first; it then appears here.",
        "Compra un plan primero; después aparecerá aquí.",
    )

    // Adding resources to an existing server, paid from the balance.
    val expand = Tr("Add resources", "Añadir recursos")
    val expandHint = Tr(
        "Paid from your balance, added to this server's plan.",
        "Se paga con tu saldo y se añade al plan de este servidor.",
    )
    /**
     * This label and addStorage ask for megabytes, while addCpu asks for percent. Whoever reads
     * these inputs must use the same units.
     */
    val addRam = Tr("Extra memory (MB)", "Memoria extra (MB)")
    val addCpu = Tr("Extra CPU (%)", "CPU extra (%)")
    val addStorage = Tr("Extra storage (MB)", "Almacenamiento extra (MB)")
    val expandDone = Tr("Resources added", "Recursos añadidos")
}
