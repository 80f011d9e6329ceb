// Stand-in for a ClickHouse server on this machine: an HTTP front over ClickHouse's own engine (the npm package
// chdb, run in-process), answering what the project's JDBC driver sends. Usage: node server.js PORT DATA_DIR
'use strict';
const http = require('http');
const { Session } = require('chdb');

const [port, dir] = process.argv.slice(2);
const session = new Session(dir);

http.createServer((req, res) => {
    const chunks = [];
    req.on('data', c => chunks.push(c));
    req.on('end', () => {
        const url = new URL(req.url, 'http://localhost');
        if (req.method === 'GET' && url.pathname === '/ping') {
            return res.end('Ok.\n');
        }
        // The URL's query, then the body (an INSERT's rows, or the whole statement), as one statement.
        const sql = [url.searchParams.get('query'), Buffer.concat(chunks).toString()].filter(s => s).join('\n');
        try {
            res.end(session.query(sql, 'TabSeparated'));
        } catch (e) {
            res.statusCode = 500;
            res.end(e.message.replace(/^Query failed: /, ''));
        }
    });
}).listen(Number(port), '127.0.0.1');
