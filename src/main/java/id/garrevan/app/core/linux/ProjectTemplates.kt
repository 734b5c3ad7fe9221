package id.garrevan.app.core.linux

import id.garrevan.app.core.data.db.ProjectType
import id.garrevan.app.core.data.db.Runtime

/**
 * Daftar template proyek bawaan.
 */
object ProjectTemplates {

    /**
     * Built on first access by `lazy`, whose default mode synchronizes initialization, so
     * concurrent first readers get the same list. After that the factories never run again and
     * every caller shares this one list instance. List order is the order byId scans in, so if two
     * templates ever shared an id, the earlier one would be returned.
     */
    val all: List<ProjectTemplate> by lazy {
        // The static entry has runtime NONE and an empty start command, so it carries files only:
        // a single index.html whose colours are CSS variables redefined under
        // prefers-color-scheme: dark. The Express entry uses port 3000, and its script repeats
        // that fallback as Number(process.env.PORT) || 3000. An unset PORT gives NaN and an empty
        // one gives 0; both are falsy, so the app still listens on 3000. Its package.json caret
        // range accepts any 4.x express at or above 4.21.2. POST /echo only sees a parsed body
        // because express.json() is registered first.
        listOf(
            staticSite(),
            express(),
            fastapi(),
            flask(),
            grammy(),
            aiogram(),
            lightBot(),
        )
    }

    /**
     * Linear, case-sensitive scan that returns null for an unknown or empty id. Ids need not match
     * factory names: byId("telegram-bot") finds the template built by lightBot, while
     * byId("lightBot") returns null.
     */
    fun byId(id: String): ProjectTemplate? = all.firstOrNull { it.id == id }

    // ------------------------------------------------------------------
    // Static
    // ------------------------------------------------------------------

    private fun staticSite(): ProjectTemplate = ProjectTemplate(
        id = "static",
        name = "Situs statis",
        description = "HTML, CSS, JS · tanpa Linux mini",
        type = ProjectType.STATIC,
        runtime = Runtime.NONE,
        defaultPort = 8081,
        needsBotToken = false,
        startCommand = "",
        files = mapOf(
            "index.html" to """
                |<!doctype html>
                |<html lang="id">
                |<head>
                |<meta charset="utf-8">
                |<meta name="viewport" content="width=device-width, initial-scale=1">
                |<meta name="color-scheme" content="light dark">
                |<title>Situs saya</title>
                |<style>
                |  :root { --bg:#F7F7F9; --surface:#FFFFFF; --text:#17161C; --muted:#6B6875; --border:#E7E6EC; --primary:#6D00BA; }
                |  @media (prefers-color-scheme: dark) {
                |    :root { --bg:#0F0E13; --surface:#18171D; --text:#F3F2F7; --muted:#A09DAA; --border:#2A2930; --primary:#B98CF0; }
                |  }
                |  * { box-sizing: border-box; margin: 0; }
                |  body { min-height: 100dvh; display: grid; place-items: center; padding: 24px; background: var(--bg);
                |         color: var(--text); font: 16px/1.5 system-ui, -apple-system, "Segoe UI", Roboto, sans-serif; }
                |  .card { width: 100%; max-width: 440px; padding: 32px 24px; background: var(--surface);
                |          border: 1px solid var(--border); border-radius: 20px; }
                |  h1 { font-size: 24px; line-height: 1.25; font-weight: 600; }
                |  p { margin-top: 8px; color: var(--muted); }
                |  code { font-family: ui-monospace, Menlo, Consolas, monospace; font-size: 14px; color: var(--primary); }
                |</style>
                |</head>
                |<body>
                |  <main class="card">
                |    <h1>Situs saya</h1>
                |    <p>Halaman ini disajikan dari HP lewat GarreVan.</p>
                |    <p>Ganti isinya dengan mengunggah file ke folder <code>current/</code> proyek ini lewat WinSCP.</p>
                |  </main>
                |</body>
                |</html>
            """.trimMargin() + "\n",
        ),
    )

    // ------------------------------------------------------------------
    // Web
    // ------------------------------------------------------------------

    private fun express(): ProjectTemplate = ProjectTemplate(
        id = "express",
        name = "Express",
        description = "API Node.js",
        type = ProjectType.WEB,
        runtime = Runtime.NODE,
        defaultPort = 3000,
        needsBotToken = false,
        startCommand = "node index.js",
        files = mapOf(
            "package.json" to """
                |{
                |  "name": "express-app",
                |  "private": true,
                |  "dependencies": { "express": "^4.21.2" }
                |}
            """.trimMargin() + "\n",
            "index.js" to """
                |const express = require('express');
                |const app = express();
                |const port = Number(process.env.PORT) || 3000;
                |const started = Date.now();
                |
                |app.use(express.json());
                |
                |app.get('/', (req, res) => {
                |  res.json({
                |    app: 'express-app',
                |    runtime: 'Node.js ' + process.version,
                |    uptimeSec: Math.round((Date.now() - started) / 1000),
                |    rssMb: +(process.memoryUsage().rss / 1048576).toFixed(1),
                |  });
                |});
                |
                |app.post('/echo', (req, res) => res.json({ received: req.body }));
                |
                |app.listen(port, '0.0.0.0', () => console.log('Express siap di port ' + port));
            """.trimMargin() + "\n",
        ),
    )

    /**
     * The start command must contain the literal text $PORT. Inside a Kotlin string, ${'$'}
     * inserts a dollar character, so "--port ${'$'}PORT" becomes "--port $PORT" instead of Kotlin
     * reading PORT as a template variable. app.py itself never reads PORT, so the port reaches
     * uvicorn only through that command text. requirements.txt lists fastapi and uvicorn without
     * versions. Because POST /echo declares its body as a dict, FastAPI parses the request as a
     * JSON object and answers other bodies with a validation error rather than calling echo.
     */
    private fun fastapi(): ProjectTemplate = ProjectTemplate(
        id = "fastapi",
        name = "FastAPI",
        description = "API Python, dokumentasi otomatis di /docs",
        type = ProjectType.WEB,
        runtime = Runtime.PYTHON,
        defaultPort = 8000,
        needsBotToken = false,
        startCommand = "python -m uvicorn app:app --host 0.0.0.0 --port ${'$'}PORT",
        files = mapOf(
            "requirements.txt" to "fastapi\nuvicorn\n",
            "app.py" to """
                |import platform
                |import time
                |
                |from fastapi import FastAPI
                |
                |app = FastAPI(title="GarreVan FastAPI")
                |START = time.time()
                |
                |
                |@app.get("/")
                |def root():
                |    return {
                |        "app": "fastapi-app",
                |        "runtime": f"Python {platform.python_version()}",
                |        "uptimeSec": round(time.time() - START),
                |    }
                |
                |
                |@app.post("/echo")
                |def echo(data: dict):
                |    return {"received": data}
            """.trimMargin() + "\n",
        ),
    )

    /**
     * Unlike FastAPI, the port is chosen inside app.py, and the server only starts under `python
     * app.py` because of the __main__ guard. PORT falls back to the string "5000" before int(), so
     * an unset variable gives 5000, while a non-numeric value raises ValueError and ends the
     * script. The ready line uses flush=True so it reaches captured output at once instead of
     * waiting in Python's stdout buffer. get_json(silent=True) returns None for a missing or
     * malformed JSON body, so /echo replies {"received": null} rather than raising an error.
     */
    private fun flask(): ProjectTemplate = ProjectTemplate(
        id = "flask",
        name = "Flask",
        description = "Web/API Python sederhana",
        type = ProjectType.WEB,
        runtime = Runtime.PYTHON,
        defaultPort = 5000,
        needsBotToken = false,
        startCommand = "python app.py",
        files = mapOf(
            "requirements.txt" to "flask\n",
            "app.py" to """
                |import os
                |import platform
                |import time
                |
                |from flask import Flask, jsonify, request
                |
                |app = Flask(__name__)
                |START = time.time()
                |
                |
                |@app.get("/")
                |def root():
                |    return jsonify(
                |        app="flask-app",
                |        runtime=f"Python {platform.python_version()}",
                |        uptimeSec=round(time.time() - START),
                |    )
                |
                |
                |@app.post("/echo")
                |def echo():
                |    return jsonify(received=request.get_json(silent=True))
                |
                |
                |if __name__ == "__main__":
                |    port = int(os.environ.get("PORT", "5000"))
                |    print(f"Flask siap di port {port}", flush=True)
                |    app.run(host="0.0.0.0", port=port)
            """.trimMargin() + "\n",
        ),
    )

    // ------------------------------------------------------------------
    // Bot
    // ------------------------------------------------------------------

    private fun grammy(): ProjectTemplate = ProjectTemplate(
        id = "grammy",
        name = "Bot Telegram grammY",
        description = "Node.js, long polling",
        type = ProjectType.BOT,
        runtime = Runtime.NODE,
        defaultPort = null,
        needsBotToken = true,
        startCommand = "node bot.js",
        files = mapOf(
            "package.json" to """
                |{
                |  "name": "grammy-bot",
                |  "private": true,
                |  "dependencies": { "grammy": "^1.30.0" }
                |}
            """.trimMargin() + "\n",
            "bot.js" to """
                |// Bot Telegram dengan grammY. Token diberikan GarreVan lewat env BOT_TOKEN (terenkripsi di HP).
                |const { Bot } = require('grammy');
                |
                |const token = (process.env.BOT_TOKEN || '').trim();
                |if (!token) {
                |  console.error('BOT_TOKEN belum diisi. Buka proyek ini di GarreVan lalu simpan token.');
                |  process.exit(1);
                |}
                |
                |const bot = new Bot(token);
                |const started = Date.now();
                |
                |function uptime() {
                |  const s = Math.floor((Date.now() - started) / 1000);
                |  return Math.floor(s / 3600) + ' jam ' + Math.floor((s % 3600) / 60) + ' mnt ' + (s % 60) + ' dtk';
                |}
                |const rssMb = () => (process.memoryUsage().rss / 1048576).toFixed(1);
                |
                |bot.command('start', (ctx) => ctx.reply('Halo! Bot grammY ini berjalan di HP lewat GarreVan.\nKirim /status untuk melihat kondisinya.'));
                |bot.command('status', (ctx) => ctx.reply('Aktif ' + uptime() + '\nRAM bot: ' + rssMb() + ' MB'));
                |bot.on('message:text', (ctx) => ctx.reply('GarreVan menerima: ' + ctx.message.text));
                |bot.catch((err) => console.error('Galat:', err.message));
                |
                |bot.start({ onStart: (me) => console.log('Bot @' + me.username + ' aktif (grammY), RAM ' + rssMb() + ' MB') });
            """.trimMargin() + "\n",
        ),
    )

    /**
     * Like the grammY entry, this bot has no port, needs a token, and polls Telegram instead of
     * listening. The token is stripped before the emptiness check, so a value of only spaces
     * counts as missing; SystemExit with a message ends with status 1, matching grammY's
     * process.exit(1). Handlers are tried in registration order, so /start and /status match
     * before the F.text echo, as the grammY commands precede message:text. rss_mb reads VmRSS (kB)
     * from /proc/self/status and divides by 1024, so 20480 kB shows as 20.0. uptime turns 3725 s
     * into "1 jam 2 mnt 5 dtk".
     */
    private fun aiogram(): ProjectTemplate = ProjectTemplate(
        id = "aiogram",
        name = "Bot Telegram aiogram",
        description = "Python, long polling",
        type = ProjectType.BOT,
        runtime = Runtime.PYTHON,
        defaultPort = null,
        needsBotToken = true,
        startCommand = "python bot.py",
        files = mapOf(
            "requirements.txt" to "aiogram>=3,<4\n",
            "bot.py" to """
                |# Bot Telegram dengan aiogram 3. Token diberikan GarreVan lewat env BOT_TOKEN (terenkripsi di HP).
                |import asyncio
                |import logging
                |import os
                |import time
                |
                |from aiogram import Bot, Dispatcher, F
                |from aiogram.filters import Command, CommandStart
                |from aiogram.types import Message
                |
                |TOKEN = os.environ.get("BOT_TOKEN", "").strip()
                |if not TOKEN:
                |    raise SystemExit("BOT_TOKEN belum diisi. Buka proyek ini di GarreVan lalu simpan token.")
                |
                |START = time.time()
                |dp = Dispatcher()
                |
                |
                |def uptime():
                |    s = int(time.time() - START)
                |    return f"{s // 3600} jam {s % 3600 // 60} mnt {s % 60} dtk"
                |
                |
                |def rss_mb():
                |    with open("/proc/self/status") as f:
                |        for line in f:
                |            if line.startswith("VmRSS:"):
                |                return int(line.split()[1]) / 1024
                |    return 0.0
                |
                |
                |@dp.message(CommandStart())
                |async def start(m: Message):
                |    await m.answer("Halo! Bot aiogram ini berjalan di HP lewat GarreVan.\nKirim /status untuk melihat kondisinya.")
                |
                |
                |@dp.message(Command("status"))
                |async def status(m: Message):
                |    await m.answer(f"Aktif {uptime()}\nRAM bot: {rss_mb():.1f} MB")
                |
                |
                |@dp.message(F.text)
                |async def echo(m: Message):
                |    await m.answer(f"GarreVan menerima: {m.text}")
                |
                |
                |async def main():
                |    bot = Bot(TOKEN)
                |    me = await bot.get_me()
                |    print(f"Bot @{me.username} aktif (aiogram), RAM {rss_mb():.1f} MB", flush=True)
                |    await dp.start_polling(bot)
                |
                |
                |if __name__ == "__main__":
                |    logging.basicConfig(level=logging.WARNING)
                |    asyncio.run(main())
            """.trimMargin() + "\n",
        ),
    )

    /**
     * Uses only the standard library: passing `data` makes urlopen send a POST with form-encoded
     * parameters to the Bot API. Each getUpdates call long-polls for up to 50 s, and the 70 s
     * socket timeout sits above that so an idle poll returns before the read times out. Every
     * update seen sets offset to update_id + 1, which acknowledges it on the next call; updates
     * without a chat id are skipped but still acknowledged. Any error is printed, followed by a 5
     * s pause before polling resumes. The status line prints once more than 300 s have passed,
     * checked only after a poll returns.
     */
    private fun lightBot(): ProjectTemplate = ProjectTemplate(
        id = "telegram-bot",
        name = "Bot Telegram ringan",
        description = "Python tanpa library, paling hemat RAM",
        type = ProjectType.BOT,
        runtime = Runtime.PYTHON,
        defaultPort = null,
        needsBotToken = true,
        startCommand = "python bot.py",
        files = mapOf(
            "bot.py" to """
                |# Bot Telegram sederhana (long polling) tanpa library tambahan.
                |# Token diberikan GarreVan lewat variabel lingkungan BOT_TOKEN (disimpan terenkripsi di HP).
                |import json
                |import os
                |import time
                |import urllib.parse
                |import urllib.request
                |
                |TOKEN = os.environ.get("BOT_TOKEN", "").strip()
                |if not TOKEN:
                |    raise SystemExit("BOT_TOKEN belum diisi. Buka proyek ini di GarreVan lalu simpan token.")
                |
                |API = "https://api.telegram.org/bot" + TOKEN + "/"
                |START = time.time()
                |
                |
                |def call(method, **params):
                |    data = urllib.parse.urlencode(params).encode()
                |    with urllib.request.urlopen(API + method, data=data, timeout=70) as r:
                |        return json.load(r)
                |
                |
                |def rss_mb():
                |    with open("/proc/self/status") as f:
                |        for line in f:
                |            if line.startswith("VmRSS:"):
                |                return int(line.split()[1]) / 1024
                |    return 0.0
                |
                |
                |def uptime():
                |    s = int(time.time() - START)
                |    return f"{s // 3600} jam {s % 3600 // 60} mnt {s % 60} dtk"
                |
                |
                |me = call("getMe")["result"]
                |print(f"Bot @{me['username']} aktif (long polling), RAM {rss_mb():.1f} MB", flush=True)
                |
                |offset = 0
                |last_report = time.time()
                |while True:
                |    try:
                |        res = call("getUpdates", timeout=50, offset=offset, allowed_updates='["message"]')
                |        for u in res.get("result", []):
                |            offset = u["update_id"] + 1
                |            msg = u.get("message") or {}
                |            chat = (msg.get("chat") or {}).get("id")
                |            text = msg.get("text", "")
                |            if not chat:
                |                continue
                |            if text.startswith("/start"):
                |                reply = "Halo! Bot ini berjalan di HP lewat GarreVan.\nKirim /status untuk melihat kondisinya."
                |            elif text.startswith("/status"):
                |                reply = f"Aktif {uptime()}\nRAM bot: {rss_mb():.1f} MB"
                |            else:
                |                reply = f"GarreVan menerima: {text}"
                |            call("sendMessage", chat_id=chat, text=reply)
                |            print(f"Pesan dari {chat}: {text[:60]}", flush=True)
                |        if time.time() - last_report > 300:
                |            print(f"Status: aktif {uptime()}, RAM {rss_mb():.1f} MB", flush=True)
                |            last_report = time.time()
                |    except Exception as e:
                |        print(f"Galat: {e}", flush=True)
                |        time.sleep(5)
            """.trimMargin() + "\n",
        ),
    )
}
