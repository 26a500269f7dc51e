#!/usr/bin/env python3
# Stand-in for the event's PHP backend (the /app/config/*.php and /app/evento/php/*.php scripts
# the Abitrigo 2019 app talks to). It is NOT the real backend: it exists so the app can be run and
# tested against a local server. Python 3 standard library only. See LEIAME.md beside this file.
#
#   python3 stubs/servidor/servidor.py --porta 8099            (--porta 0 picks a free port)
#
# The first stdout line is "porta N". Routing uses the URL path only; every API answer is HTTP 200.
# State written by the app (visitors, photos, posts, likes, ratings, questions, votes, feedback)
# lives in SQLite under --dados (default: a fresh temporary folder, removed at exit). Read-only
# content comes from the JSON files in dados/; static files from estaticos/. The text
# "{servidor}" in any answer is replaced by "http://<Host header>", so URLs point back here.
import argparse
import atexit
import datetime
import json
import os
import re
import shutil
import signal
import sqlite3
import sys
import tempfile
import threading
import traceback
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

AQUI = os.path.dirname(os.path.abspath(__file__))
TABELAS = os.path.join(AQUI, "dados")
ESTATICOS = os.path.join(AQUI, "estaticos")
TOKEN = "{servidor}"

ESQUEMA = """
CREATE TABLE visitantes(id INTEGER PRIMARY KEY AUTOINCREMENT, nome TEXT, emaillogin TEXT, senha TEXT,
  tipologin TEXT, idFB TEXT, foto TEXT, empresa TEXT, cargo TEXT, telefone TEXT, site TEXT, cidade TEXT,
  pais TEXT, infosadicionais TEXT);
CREATE TABLE rel_vis_inter(idvisitante INTEGER, idinteresse TEXT);
CREATE TABLE timeline(id INTEGER PRIMARY KEY AUTOINCREMENT, id_visitante INTEGER, texto TEXT, foto TEXT, data TEXT);
CREATE TABLE comentarios(id INTEGER PRIMARY KEY AUTOINCREMENT, id_post INTEGER, id_visitante INTEGER,
  texto TEXT, foto TEXT, data TEXT);
CREATE TABLE curtidas(id_visitante INTEGER, id_post INTEGER, id_comentario INTEGER,
  UNIQUE(id_visitante, id_post, id_comentario));
CREATE TABLE curtidas_prog(idvisitante INTEGER, idprograma TEXT, UNIQUE(idvisitante, idprograma));
CREATE TABLE avaliacoes(atividade_id TEXT, avaliacao INTEGER);
CREATE TABLE perguntas(id INTEGER PRIMARY KEY AUTOINCREMENT, atividade_id TEXT, usuario_id INTEGER,
  pergunta TEXT, horario TEXT, status TEXT);
CREATE TABLE feedback(id INTEGER PRIMARY KEY AUTOINCREMENT, app TEXT, feedback TEXT, email TEXT, data TEXT);
CREATE TABLE votos(id_usuario INTEGER, id_votacao INTEGER, id_trabalho INTEGER, UNIQUE(id_usuario, id_votacao));
"""

# Fields of the user object "U" sent to the app (never "senha").
CAMPOS_U = ("nome", "emaillogin", "foto", "tipologin", "empresa", "cargo", "telefone", "site", "cidade",
            "pais", "infosadicionais", "idFB")
# Form field -> column, for registration and profile updates.
FORM_U = {"nomeAndroid": "nome", "tipologin": "tipologin", "empresaAndroid": "empresa",
          "cargoAndroid": "cargo", "telefoneAndroid": "telefone", "site": "site", "cidadeAndroid": "cidade",
          "paisAndroid": "pais", "infosadicionaisAndroid": "infosadicionais", "idFB": "idFB"}
# Every field of a programme row; missing ones are sent as "".
CAMPOS_PROG = ("id", "dia", "mesAno", "horario", "subhorario", "tipoatividade", "tipoatividadeEn", "sala", "cor",
               "titulo", "tituloEn", "subtitulo", "subtituloEn", "briefing", "briefingEn", "pergunta", "nome",
               "empresa", "tipopales", "tipopalesEn", "email", "minicv", "minicvEn", "foto", "evento", "curtidas",
               "urlAnuncio", "canal", "canalEn", "filtro", "subatividade")
CAMPOS_PALESTRANTE = ("nome", "empresa", "email", "minicv", "minicvEn", "foto")
# Every field of an exhibitor; missing ones are sent as "".
CAMPOS_EXPO = ("id", "empresa", "estande", "logotipo", "perfil", "perfilEn", "nome", "telefone", "site", "email",
               "localizacao", "centro", "coordenadas", "callout", "visivel", "destaqueOrdem", "urlAnuncio",
               "urlAnuncio2", "fotoAnuncio2", "ordemPatrocinador", "tipoPatrocinador", "tipoPatrocinadorEn",
               "ordemTipoPatrocinador")
CAMPOS_PRODUTO = ("idProduto", "nomeProduto", "nomeProdutoEn", "descricao", "descricaoEn")


def tabela(nome):
    """A read-only table seeded from dados/<nome>.json (read on every call, so edits show at once)."""
    with open(os.path.join(TABELAS, nome + ".json"), encoding="utf-8") as f:
        return json.load(f)


def agora(horas_atras=0):
    """Now in UTC as "yyyy-MM-dd HH:mm:ss", the format the app parses for posts and questions."""
    t = datetime.datetime.now(datetime.timezone.utc) - datetime.timedelta(hours=horas_atras)
    return t.strftime("%Y-%m-%d %H:%M:%S")


def inteiro(valor, padrao=0):
    try:
        return int(str(valor).strip())
    except (TypeError, ValueError):
        return padrao


def completo(linha, campos):
    """The row with every listed field present, as text ("" when missing or null)."""
    saida = {c: "" for c in campos}
    saida.update({k: ("" if v is None else v) for k, v in linha.items()})
    return saida


class Backend:
    """The server's state and one method per PHP script. Callers hold `trava` around each call."""

    def __init__(self, pasta, pagina):
        self.pasta, self.pagina = pasta, pagina
        self.fotos = os.path.join(pasta, "fotos")
        os.makedirs(self.fotos, exist_ok=True)
        arquivo = os.path.join(pasta, "estado.db")
        novo = not os.path.exists(arquivo)
        self.db = sqlite3.connect(arquivo, check_same_thread=False, isolation_level=None)
        self.db.row_factory = sqlite3.Row
        self.trava = threading.Lock()
        if novo:
            self.db.executescript(ESQUEMA)
            self.semear()

    # ---- helpers ---------------------------------------------------------------------------
    def um(self, sql, args=()):
        return self.db.execute(sql, args).fetchone()

    def todos(self, sql, args=()):
        return self.db.execute(sql, args).fetchall()

    def contar(self, sql, args=()):
        return self.db.execute(sql, args).fetchone()[0]

    def inserir(self, nome, linha):
        sql = "INSERT INTO %s(%s) VALUES (%s)" % (nome, ",".join(linha), ",".join("?" * len(linha)))
        return self.db.execute(sql, list(linha.values())).lastrowid

    def semear(self):
        """Seed users and a few posts from dados/semente_*.json on a fresh state folder."""
        for u in tabela("semente_visitantes"):
            cols = ("nome", "emaillogin", "senha", "tipologin", "idFB", "foto", "empresa", "cargo", "telefone",
                    "site", "cidade", "pais", "infosadicionais")
            uid = self.inserir("visitantes", {c: u.get(c, "") for c in cols})
            self.gravar_interesses(uid, "|".join(u.get("interesses", [])))
        for p in tabela("semente_timeline"):
            pid = self.inserir("timeline", dict(id_visitante=p["id_visitante"], texto=p["texto"],
                                                foto=p.get("foto", ""), data=agora(p.get("horasAtras", 0))))
            for v in p.get("curtidas", []):
                self.db.execute("INSERT INTO curtidas VALUES (?,?,0)", (v, pid))
            for c in p.get("comentarios", []):
                cid = self.inserir("comentarios", dict(id_post=pid, id_visitante=c["id_visitante"], texto=c["texto"],
                                                       foto="", data=agora(p.get("horasAtras", 1) - 1)))
                for v in c.get("curtidas", []):
                    self.db.execute("INSERT INTO curtidas VALUES (?,0,?)", (v, cid))

    def salvar_jpeg(self, dados):
        nome = uuid.uuid4().hex + ".jpg"
        with open(os.path.join(self.fotos, nome), "wb") as f:
            f.write(dados)
        return TOKEN + "/app/fotos/" + nome

    def visitante(self, uid):
        return self.um("SELECT * FROM visitantes WHERE id=?", (inteiro(uid, -1),))

    def por_email(self, email):
        if not email.strip():
            return None
        return self.um("SELECT * FROM visitantes WHERE lower(emaillogin)=lower(?)", (email.strip(),))

    def usuario(self, r):
        """User object "U" with "interesses" as a real JSON array of interest-id strings."""
        u = {"id": str(r["id"])}
        u.update({c: r[c] or "" for c in CAMPOS_U})
        u["interesses"] = [x[0] for x in self.todos("SELECT idinteresse FROM rel_vis_inter WHERE idvisitante=? "
                                                    "ORDER BY CAST(idinteresse AS INTEGER)", (r["id"],))]
        return u

    def usuario_id(self, uid):
        r = self.visitante(uid)
        return self.usuario(r) if r else dict({c: "" for c in CAMPOS_U}, id=str(uid), interesses=[])

    @staticmethod
    def curtidor(r):
        """Short user object "L" (likers, comment authors)."""
        return {"id": str(r["id"]), "nome": r["nome"] or "", "foto": r["foto"] or "", "cargo": r["cargo"] or "",
                "empresa": r["empresa"] or ""}

    def gravar_interesses(self, uid, texto):
        validos = {str(i["id"]) for i in tabela("abitrigo2019_interesses")}
        ids = [i for i in dict.fromkeys(x.strip() for x in (texto or "").split("|")) if i in validos]
        self.db.execute("DELETE FROM rel_vis_inter WHERE idvisitante=?", (uid,))
        self.db.executemany("INSERT INTO rel_vis_inter VALUES (?,?)", [(uid, i) for i in ids])

    def gravar_foto(self, uid, p, arq, base):
        """Photo rule: upload > "removeu_foto" > urlfoto > keep."""
        if arq.get("userfile"):
            foto = self.salvar_jpeg(arq["userfile"])
        elif p.get("urlfoto") == "removeu_foto":
            foto = ""
        elif p.get("urlfoto"):
            foto = p["urlfoto"]  # a URL of this server is stored with the host token again
            foto = foto.replace(base, TOKEN, 1) if foto.startswith(base + "/") else foto
        else:
            return
        self.db.execute("UPDATE visitantes SET foto=? WHERE id=?", (foto, uid))

    # ---- /app/config/visitantes2018v2.php ---------------------------------------------------
    def visitantes(self, p, arq, base):
        c, email = p.get("condicao", ""), p.get("emaillogin", "").strip()
        if c == "buscaCadastroLogin":
            r = self.por_email(email)
            ok = r is not None and r["senha"] != "" and r["senha"] == p.get("senha", "")
            return [self.usuario(r)] if ok else ""
        if c == "verificaCadastroFB":
            idfb = p.get("idFB", "").strip()
            r = (idfb and self.um("SELECT * FROM visitantes WHERE idFB=?", (idfb,))) or self.por_email(email)
            if not r:
                return "ir para tela Cadastro"
            if idfb and not r["idFB"]:
                self.db.execute("UPDATE visitantes SET idFB=? WHERE id=?", (idfb, r["id"]))
            if p.get("urlfoto") and not r["foto"]:
                self.db.execute("UPDATE visitantes SET foto=? WHERE id=?", (p["urlfoto"], r["id"]))
            return [self.usuario(self.visitante(r["id"]))]
        if c == "insereCadastro":
            if not email:
                return ""
            if self.por_email(email):
                return "usuario ja existe"
            linha = {col: p.get(k, "") for k, col in FORM_U.items()}
            linha.update(nome=linha["nome"].strip(), emaillogin=email, senha=p.get("senha", ""), foto="")
            uid = self.inserir("visitantes", linha)
            self.gravar_interesses(uid, p.get("strInteressesAndroid", ""))
            self.gravar_foto(uid, p, arq, base)
            return [self.usuario(self.visitante(uid))]
        if c in ("atualizaUsuarioDados", "atualizaUsuarioInteresses"):
            r = self.visitante(p.get("user_id"))
            if not r:
                return []
            if c == "atualizaUsuarioDados":
                outro = self.por_email(email)
                if outro and outro["id"] != r["id"]:
                    return "usuario ja existe"
                novos = {col: (p[k].strip() if k == "nomeAndroid" else p[k]) for k, col in FORM_U.items() if k in p}
                if email:
                    novos["emaillogin"] = email
                if p.get("senha"):  # "" keeps the current password
                    novos["senha"] = p["senha"]
                for col, v in novos.items():
                    self.db.execute("UPDATE visitantes SET %s=? WHERE id=?" % col, (v, r["id"]))
            if "strInteressesAndroid" in p:
                self.gravar_interesses(r["id"], p["strInteressesAndroid"])
            self.gravar_foto(r["id"], p, arq, base)
            return [self.usuario(self.visitante(r["id"]))]
        if c == "buscaUsuarios":
            return [self.usuario(r) for r in self.todos("SELECT * FROM visitantes ORDER BY id")]
        if c == "buscaUsuario":
            r = self.visitante(p.get("user_id"))
            return [self.usuario(r)] if r else []
        if c == "recuperaSenha":  # AtividadeLoginRecuperaSenha (written by the lead)
            return "sucesso" if self.por_email(email) else ""
        return ""

    # ---- /app/config/telainicial2019v2.php --------------------------------------------------
    def curtidores(self, id_post, id_comentario):
        return [self.curtidor(r) for r in self.todos(
            "SELECT v.* FROM curtidas c JOIN visitantes v ON v.id=c.id_visitante "
            "WHERE c.id_post=? AND c.id_comentario=? ORDER BY c.rowid", (id_post, id_comentario))]

    def comentario(self, r):
        autor = self.visitante(r["id_visitante"])
        return {"id": str(r["id"]), "idUsuario": str(r["id_visitante"]), "texto": r["texto"], "foto": r["foto"],
                "data": r["data"], "dicVisitante": self.curtidor(autor) if autor else
                dict(id=str(r["id_visitante"]), nome="", foto="", cargo="", empresa=""),
                "arCurtidas": self.curtidores(0, r["id"])}

    def comentarios(self, id_post):
        linhas = self.todos("SELECT * FROM comentarios WHERE id_post=? ORDER BY id", (id_post,))
        return [self.comentario(r) for r in linhas]

    def post(self, r):
        return {"id": str(r["id"]), "texto": r["texto"], "foto": r["foto"], "data": r["data"],
                "dicUsuario": self.usuario_id(r["id_visitante"]), "arCurtidas": self.curtidores(r["id"], 0),
                "arComentarios": self.comentarios(r["id"])}

    def pagina_timeline(self, offset):
        return [self.post(r) for r in self.todos("SELECT * FROM timeline ORDER BY id DESC LIMIT ? OFFSET ?",
                                                 (self.pagina, max(0, offset)))]

    def telainicial(self, p, arq, base):
        c = p.get("condicao", "")
        if c == "req_inicial":
            return [{"telainicial": tabela("abitrigo2019_telainicial"),
                     "timeline": self.pagina_timeline(inteiro(p.get("limiteInicial")))}]
        if c == "buscar_timeline":
            return [{"timeline": self.pagina_timeline(inteiro(p.get("limiteInicial")))}]
        if c == "busca_timeline_requerida":
            a, b = sorted((inteiro(p.get("id1")), inteiro(p.get("id2"))))
            return [{"timeline": [self.post(r) for r in self.todos(
                "SELECT * FROM timeline WHERE id BETWEEN ? AND ? ORDER BY id DESC", (a, b))]}]
        if c == "apagarPost":
            pid, dono = inteiro(p.get("id_post")), inteiro(p.get("id_visitante"), -1)
            if not self.um("SELECT id FROM timeline WHERE id=? AND id_visitante=?", (pid, dono)):
                return "post nao encontrado"
            coms = [r[0] for r in self.todos("SELECT id FROM comentarios WHERE id_post=?", (pid,))]
            self.db.executemany("DELETE FROM curtidas WHERE id_post=0 AND id_comentario=?", [(x,) for x in coms])
            self.db.execute("DELETE FROM curtidas WHERE id_post=?", (pid,))
            self.db.execute("DELETE FROM comentarios WHERE id_post=?", (pid,))
            self.db.execute("DELETE FROM timeline WHERE id=?", (pid,))
            return "sucesso"
        if c == "curtir":  # toggles the like of id_visitante on a post (id_post) or a comment
            uid, pid = inteiro(p.get("id_visitante"), -1), inteiro(p.get("id_post"))
            cid = inteiro(p.get("id_comentario"))
            if pid:
                cid = 0
            alvo = self.um("SELECT id FROM timeline WHERE id=?", (pid,)) if pid else \
                self.um("SELECT id FROM comentarios WHERE id=?", (cid,))
            if not alvo or not self.visitante(uid):
                return "nao encontrado"
            chave = (uid, pid, cid)
            if self.um("SELECT 1 FROM curtidas WHERE id_visitante=? AND id_post=? AND id_comentario=?", chave):
                self.db.execute("DELETE FROM curtidas WHERE id_visitante=? AND id_post=? AND id_comentario=?", chave)
            else:
                self.db.execute("INSERT INTO curtidas VALUES (?,?,?)", chave)
            return "sucesso%d" % self.contar("SELECT count(*) FROM curtidas WHERE id_post=? AND id_comentario=?",
                                             (pid, cid))
        if c == "buscarCurtidas":
            return self.curtidores(inteiro(p.get("id_post")), 0)
        if c == "buscarCurtidasDeComentario":
            return self.curtidores(0, inteiro(p.get("id_comentario")))
        if c == "buscarComentarios":
            return self.comentarios(inteiro(p.get("id_post")))
        if c in ("postar", "comentar"):
            uid = inteiro(p.get("id_visitante"), -1)
            if not self.visitante(uid):
                return "usuario nao encontrado"
            foto = self.salvar_jpeg(arq["userfile"]) if arq.get("userfile") else ""
            if c == "postar":
                self.db.execute("INSERT INTO timeline(id_visitante, texto, foto, data) VALUES (?,?,?,?)",
                                (uid, p.get("comentario", ""), foto, agora()))
                return "sucesso"
            pid = inteiro(p.get("id_post"))
            if not self.um("SELECT id FROM timeline WHERE id=?", (pid,)):
                return "post nao encontrado"
            self.db.execute("INSERT INTO comentarios(id_post, id_visitante, texto, foto, data) VALUES (?,?,?,?,?)",
                            (pid, uid, p.get("comentario", ""), foto, agora()))
            return "sucesso"
        return ""

    # ---- /app/config/buscasSimples.php ------------------------------------------------------
    def buscas_simples(self, p, arq, base):
        nome = p.get("tabela", "")
        if re.fullmatch(r"abitrigo2019_\w+", nome) and os.path.exists(os.path.join(TABELAS, nome + ".json")):
            return tabela(nome)
        return []

    # ---- /app/config/expositores2019.php ----------------------------------------------------
    def expositores(self, p, arq, base):
        produtos, documentos = tabela("abitrigo2019_expo_produtos"), tabela("abitrigo2019_expo_documentos")
        saida = []
        for e in tabela("abitrigo2019_expo_lista"):
            e = completo(e, CAMPOS_EXPO)
            e["documentos"] = "|".join([d["url"] for d in documentos if str(d["idExpositor"]) == str(e["id"])][:3])
            e["produtos"] = [dict(completo({k: pr.get(k) for k in CAMPOS_PRODUTO}, CAMPOS_PRODUTO),
                                  fotos=pr.get("fotos") or [""])
                             for pr in produtos if str(pr["idExpositor"]) == str(e["id"])]
            saida.append(e)
        return saida

    # ---- /app/config/programacao2019.php and curtirPrograma.php -----------------------------
    def curtidas_programa(self):
        return {r[0]: r[1] for r in self.todos("SELECT idprograma, count(*) FROM curtidas_prog GROUP BY idprograma")}

    def programacao(self, p, arq, base):
        """One flat row per activity x speaker (an activity without speakers gives one row)."""
        palestrantes = {str(x["id"]): x for x in tabela("abitrigo2019_palestrantes")}
        relacoes, curtidas = tabela("abitrigo2019_rel_prog_pales"), self.curtidas_programa()
        linhas = []
        for a in tabela("abitrigo2019_programa"):
            a = completo(a, CAMPOS_PROG)
            a["curtidas"] = str(curtidas.get(str(a["id"]), 0))
            for rel in [r for r in relacoes if str(r["idprograma"]) == str(a["id"])] or [None]:
                linha = dict(a)
                if rel:
                    pal = palestrantes.get(str(rel["idpalestrante"]), {})
                    linha.update({k: pal.get(k, "") for k in CAMPOS_PALESTRANTE})
                    linha.update(tipopales=rel.get("tipopales", ""), tipopalesEn=rel.get("tipopalesEn", ""))
                linhas.append(linha)
        return linhas

    def curtir_programa(self, p, arq, base):
        c, ids = p.get("condicao", ""), [str(a["id"]) for a in tabela("abitrigo2019_programa")]
        if c == "buscar":  # exactly one row per activity id, every id
            curtidas = self.curtidas_programa()
            return [{"id": i, "curtidas": str(curtidas.get(i, 0))} for i in ids]
        if c in ("curtir", "descurtir"):
            idp, uid = p.get("idprograma", "").strip(), inteiro(p.get("idvisitante"), -1)
            if idp not in ids or not self.visitante(uid):
                return "nao encontrado"
            sql = "INSERT OR IGNORE INTO curtidas_prog VALUES (?,?)" if c == "curtir" else \
                "DELETE FROM curtidas_prog WHERE idvisitante=? AND idprograma=?"
            self.db.execute(sql, (uid, idp))
            return "sucesso%d" % self.contar("SELECT count(*) FROM curtidas_prog WHERE idprograma=?", (idp,))
        return ""

    # ---- /app/config/avaliacao_atividades2018.php -------------------------------------------
    def avaliacao(self, p, arq, base):
        aid, nota = p.get("atividade_id", "").strip(), inteiro(p.get("avaliacao"))
        if p.get("condicao") == "inserir" and 1 <= nota <= 5:
            self.db.execute("INSERT INTO avaliacoes VALUES (?,?)", (aid, nota))
        media = self.contar("SELECT avg(avaliacao) FROM avaliacoes WHERE atividade_id=?", (aid,))
        return "%.1f" % (media or 0)

    # ---- /app/config/perguntas2018.php ------------------------------------------------------
    def perguntas(self, p, arq, base):
        aid, c = p.get("atividade_id", "").strip(), p.get("condicao", "")
        if c == "inserir":
            uid = inteiro(p.get("usuario_id"), -1)
            if not p.get("pergunta", "").strip() or not self.visitante(uid):
                return "pergunta vazia ou usuario nao encontrado"
            self.inserir("perguntas", dict(atividade_id=aid, usuario_id=uid, pergunta=p["pergunta"], horario=agora(),
                                           status="0"))
            return "pergunta enviada"
        if c == "buscar":
            return [{"pergunta": r["pergunta"], "nome": r["nome"] or "", "foto": r["foto"] or "", "atividade_id": aid,
                     "horario": r["horario"], "status": r["status"], "usuario_id": str(r["usuario_id"])}
                    for r in self.todos("SELECT q.*, v.nome, v.foto FROM perguntas q LEFT JOIN visitantes v "
                                        "ON v.id=q.usuario_id WHERE q.atividade_id=? ORDER BY q.id", (aid,))]
        return ""

    # ---- /app/config/feedback.php -----------------------------------------------------------
    def feedback(self, p, arq, base):
        self.db.execute("INSERT INTO feedback(app, feedback, email, data) VALUES (?,?,?,?)",
                        (p.get("app", ""), p.get("feedback", ""), p.get("email", ""), agora()))
        return "feedback inserido"

    # ---- /app/evento/php/votacao.php and evento_votacao.php ---------------------------------
    def votacao(self, p, arq, base):
        if p.get("condicao") != "buscar":
            return []
        uid = inteiro(p.get("id_usuario"), -1)
        votou = {r[0] for r in self.todos("SELECT id_votacao FROM votos WHERE id_usuario=?", (uid,))}
        trabalhos = tabela("abitrigo2019_votacao_trabalhos")
        return [dict(completo(t, ("codigo", "titulo", "autor", "painel")), id=inteiro(t["id"]),
                     id_votacao=inteiro(v["id_votacao"]), sessao=v.get("sessao", ""), avaliacao=v.get("avaliacao", ""),
                     mostrar_resultados=v.get("mostrar_resultados", ""), ativo=v.get("ativo", ""),
                     javotou="S" if inteiro(v["id_votacao"]) in votou else "N")
                for v in tabela("abitrigo2019_votacao") for t in trabalhos
                if inteiro(t["id_votacao"]) == inteiro(v["id_votacao"])]

    def votar(self, p, arq, base):
        if p.get("condicao") != "votar":
            return ""
        vid, tid, uid = inteiro(p.get("id_votacao")), inteiro(p.get("id")), inteiro(p.get("id_usuario"), -1)
        trabalhos = tabela("abitrigo2019_votacao_trabalhos")
        if not any(inteiro(t["id"]) == tid and inteiro(t["id_votacao"]) == vid for t in trabalhos):
            return "trabalho nao encontrado"
        if not self.visitante(uid):
            return "usuario nao encontrado"
        cur = self.db.execute("INSERT OR IGNORE INTO votos VALUES (?,?,?)", (uid, vid, tid))
        return "sucesso" if cur.rowcount else "voto ja registrado"


ROTAS = {
    "/app/config/visitantes2018v2.php": Backend.visitantes,
    "/app/config/telainicial2019v2.php": Backend.telainicial,
    "/app/config/buscasSimples.php": Backend.buscas_simples,
    "/app/config/expositores2019.php": Backend.expositores,
    "/app/config/programacao2019.php": Backend.programacao,
    "/app/config/curtirPrograma.php": Backend.curtir_programa,
    "/app/config/avaliacao_atividades2018.php": Backend.avaliacao,
    "/app/config/perguntas2018.php": Backend.perguntas,
    "/app/config/feedback.php": Backend.feedback,
    "/app/evento/php/votacao.php": Backend.votacao,
    "/app/evento/php/evento_votacao.php": Backend.votar,
}


def ler_multipart(corpo, fronteira):
    """Hand-written multipart/form-data parser. Text parts are UTF-8, as each part declares; parts
    with a filename are kept as bytes."""
    campos, arquivos = {}, {}
    for parte in corpo.split(b"--" + fronteira)[1:]:
        if parte.startswith(b"--"):
            break
        cabecalho, _, conteudo = parte.partition(b"\r\n\r\n")
        if conteudo.endswith(b"\r\n"):
            conteudo = conteudo[:-2]
        cabecalho = cabecalho.decode("latin-1")
        nome = re.search(r'\bname="([^"]*)"', cabecalho)
        if nome and re.search(r"\bfilename=", cabecalho):
            arquivos[nome.group(1)] = conteudo
        elif nome:
            campos[nome.group(1)] = conteudo.decode("utf-8")
    return campos, arquivos


class Tratador(BaseHTTPRequestHandler):
    server_version = "ServidorSubstituto/1.0"

    def do_GET(self):
        self.atender()

    def do_POST(self):
        self.atender()

    do_HEAD = do_GET

    def ler_corpo(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            corpo = b""
            while True:
                tamanho = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if tamanho == 0:
                    self.rfile.readline()
                    return corpo
                corpo += self.rfile.read(tamanho)
                self.rfile.readline()
        return self.rfile.read(inteiro(self.headers.get("Content-Length")))

    def responder(self, dados, tipo, status=200):
        self.send_response(status)
        self.send_header("Content-Type", tipo)
        self.send_header("Content-Length", str(len(dados)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(dados)

    def estatico(self, caminho):
        """Path of the static file for this URL path, or None if the path is not a static route."""
        if caminho in ("/app/estilo.css", "/app/evento/estilo.css"):
            return os.path.join(ESTATICOS, "estilo.css")
        for prefixo, pasta in (("/estaticos/", ESTATICOS), ("/app/fotos/", self.server.backend.fotos)):
            if caminho.startswith(prefixo):
                nome = caminho[len(prefixo):]
                return os.path.join(pasta, nome) if re.fullmatch(r"[\w.-]+", nome) and nome[0] != "." else ""
        return None

    def atender(self):
        caminho = re.sub("/+", "/", urlsplit(self.path).path)
        corpo = self.ler_corpo() if self.command == "POST" else b""
        arquivo = self.estatico(caminho)
        if arquivo is not None:
            if not os.path.isfile(arquivo):
                return self.responder(b"nao encontrado", "text/plain; charset=UTF-8", 404)
            tipos = {".png": "image/png", ".gif": "image/gif", ".jpg": "image/jpeg", ".pdf": "application/pdf",
                     ".css": "text/css; charset=UTF-8", ".html": "text/html; charset=UTF-8"}
            with open(arquivo, "rb") as f:
                return self.responder(f.read(), tipos.get(os.path.splitext(arquivo)[1], "application/octet-stream"))
        tipo = self.headers.get("Content-Type", "")
        fronteira = re.search(r'boundary="?([^";]+)"?', tipo)
        if tipo.lower().startswith("multipart/form-data") and fronteira:
            params, arquivos = ler_multipart(corpo, fronteira.group(1).strip().encode("latin-1"))
        else:
            params, arquivos = dict(parse_qsl(corpo.decode("utf-8", "replace"), keep_blank_values=True)), {}
        base = "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port)
        resposta, metodo = "", ROTAS.get(caminho)
        if metodo:
            backend = self.server.backend
            try:
                with backend.trava:
                    resposta = metodo(backend, params, arquivos, base)
            except Exception:  # a fault of this server: log it, still answer 200
                traceback.print_exc()
                resposta = ""
        if isinstance(resposta, str):
            texto, tipo_resposta = resposta, "text/html; charset=UTF-8"
        else:
            texto, tipo_resposta = json.dumps(resposta, ensure_ascii=False), "application/json; charset=UTF-8"
        self.responder(texto.replace(TOKEN, base).encode("utf-8"), tipo_resposta)


def main():
    args = argparse.ArgumentParser(description="Stand-in for the Abitrigo 2019 app's PHP backend.")
    args.add_argument("--porta", type=int, default=8099, help="TCP port; 0 picks a free one (default 8099)")
    args.add_argument("--dados", help="folder for the state (default: a fresh temporary folder)")
    args.add_argument("--endereco", default="127.0.0.1", help="address to listen on (default 127.0.0.1)")
    args.add_argument("--pagina", type=int, default=10, help="timeline page size (default 10)")
    a = args.parse_args()
    pasta = a.dados
    if not pasta:
        pasta = tempfile.mkdtemp(prefix="servidor-abitrigo-")
        atexit.register(shutil.rmtree, pasta, True)
    os.makedirs(pasta, exist_ok=True)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    servidor = ThreadingHTTPServer((a.endereco, a.porta), Tratador)
    servidor.daemon_threads = True
    servidor.backend = Backend(pasta, max(1, a.pagina))
    print("porta %d" % servidor.server_port, flush=True)
    try:
        servidor.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        servidor.server_close()


if __name__ == "__main__":
    main()
