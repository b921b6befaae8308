// Local stand-in for the AWS services that the app reaches, named in the README:
// - DynamoDB: dynalite, in memory, with the users table that TableDO and LoginActivity name;
// - Cognito Identity (a plain stand-in): GetId and GetCredentialsForIdentity;
// - AWS IoT (a plain stand-in): AttachPrincipalPolicy, and the MQTT broker (aedes), over
//   WebSocket at /mqtt as the SDK connects, and as plain MQTT on 127.0.0.1:1883 for devices.
// One HTTPS server on 127.0.0.1:443 routes by Host. At start it makes, in state/, a self-signed
// certificate for the AWS names, a trust store holding it and a hosts file that maps the names to
// 127.0.0.1: the JVM that runs the app takes both (see pom.xml). state/ready is written when up.
import { execFileSync } from 'node:child_process'
import { createHash, randomBytes } from 'node:crypto'
import fs from 'node:fs'
import http from 'node:http'
import https from 'node:https'
import net from 'node:net'
import path from 'node:path'
import { fileURLToPath } from 'node:url'
import { Aedes } from 'aedes'
import dynalite from 'dynalite'
import { WebSocketServer, createWebSocketStream } from 'ws'

const here = path.dirname(fileURLToPath(import.meta.url))
const state = path.join(here, 'state')
const settings = fs.readFileSync(path.join(here, '../../src/main/res/values/strings.xml'), 'utf8')
const setting = (name) => settings.match(new RegExp(`<string name="${name}">([^<]*)</string>`))[1]
const region = setting('aws_region')
const endpoint = setting('aws_iot_endpoint')
const hosts = {
  dynamodb: `dynamodb.${region}.amazonaws.com`,
  cognito: `cognito-identity.${region}.amazonaws.com`,
  iot: `iot.${region}.amazonaws.com`,
  endpoint
}
const USERS_TABLE = 'fireflyusers-mobilehub-2038108387-table'

fs.rmSync(state, { recursive: true, force: true })
fs.mkdirSync(state)
const key = path.join(state, 'key.pem')
const cert = path.join(state, 'cert.pem')
execFileSync('openssl', ['req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '7',
  '-subj', '/CN=aws-standin', '-keyout', key, '-out', cert,
  '-addext', 'subjectAltName=' + Object.values(hosts).map((h) => 'DNS:' + h).join(',')],
{ stdio: 'ignore' })
execFileSync('keytool', ['-importcert', '-noprompt', '-alias', 'aws-standin', '-file', cert,
  '-keystore', path.join(state, 'truststore.p12'), '-storetype', 'PKCS12', '-storepass', 'standin'],
{ stdio: 'ignore' })
fs.writeFileSync(path.join(state, 'hosts'),
  ['localhost', ...Object.values(hosts)].map((h) => `127.0.0.1 ${h}\n`).join(''))

function body (req) {
  return new Promise((resolve) => {
    const chunks = []
    req.on('data', (c) => chunks.push(c))
    req.on('end', () => resolve(Buffer.concat(chunks).toString()))
  })
}

function reply (res, status, json) {
  res.writeHead(status, { 'Content-Type': 'application/x-amz-json-1.1' })
  res.end(JSON.stringify(json))
}

// Cognito Identity: each login's subject gets a stable identity id in the pool.
function identityId (pool, logins) {
  const token = Object.values(logins || {})[0] || ''
  const sub = JSON.parse(Buffer.from(token.split('.')[1], 'base64url').toString()).sub
  if (!sub) throw new Error('no subject')
  const hex = createHash('sha256').update(pool + '/' + sub).digest('hex')
  return `${region}:${hex.slice(0, 8)}-${hex.slice(8, 12)}-${hex.slice(12, 16)}-${hex.slice(16, 20)}-${hex.slice(20, 32)}`
}

const identities = new Map() // identity id -> pool
async function cognito (req, res) {
  const request = JSON.parse(await body(req) || '{}')
  const action = (req.headers['x-amz-target'] || '').split('.')[1]
  const pool = action === 'GetId' ? request.IdentityPoolId : identities.get(request.IdentityId)
  let id
  try {
    id = identityId(pool, request.Logins)
  } catch (e) {
    return reply(res, 400, { __type: 'NotAuthorizedException', message: 'Invalid login token.' })
  }
  if (action === 'GetId') {
    identities.set(id, pool)
    return reply(res, 200, { IdentityId: id })
  }
  if (id !== request.IdentityId) {
    return reply(res, 400, { __type: 'NotAuthorizedException', message: 'Logins don\'t match the identity.' })
  }
  if (action === 'GetCredentialsForIdentity') {
    return reply(res, 200, {
      IdentityId: id,
      Credentials: {
        AccessKeyId: 'ASIA' + randomBytes(8).toString('hex').toUpperCase(),
        SecretKey: randomBytes(20).toString('base64'),
        SessionToken: randomBytes(32).toString('base64'),
        Expiration: Math.floor(Date.now() / 1000) + 3600
      }
    })
  }
  reply(res, 400, { __type: 'InvalidParameterException', message: `Unsupported: ${action}` })
}

// AWS IoT control plane: AttachPrincipalPolicy records the policy on the principal, and
// ListPrincipalPolicies tells what it holds.
const policies = new Map() // principal -> Set of policy names
async function iot (req, res) {
  await body(req)
  const match = req.url.match(/^\/principal-policies(?:\/([^/?]+))?/)
  const principal = req.headers['x-amzn-iot-principal']
  if (!match || !principal) return reply(res, 400, { message: `Unsupported: ${req.method} ${req.url}` })
  if (!policies.has(principal)) policies.set(principal, new Set())
  if (req.method === 'PUT' && match[1]) {
    policies.get(principal).add(decodeURIComponent(match[1]))
    return reply(res, 200, {})
  }
  reply(res, 200, { policies: [...policies.get(principal)].map((policyName) => ({ policyName })) })
}

const ddb = dynalite({ createTableMs: 0 })
const ddbHandler = ddb.listeners('request')[0]
const broker = await Aedes.createBroker()

const server = https.createServer({ key: fs.readFileSync(key), cert: fs.readFileSync(cert) }, (req, res) => {
  const host = (req.headers.host || '').split(':')[0]
  if (host === hosts.dynamodb) return ddbHandler(req, res)
  if (host === hosts.cognito) return cognito(req, res)
  if (host === hosts.iot) return iot(req, res)
  reply(res, 404, { message: `No service at ${host}` })
})
// MQTT over WebSocket at /mqtt. The SDK's client sends a Sec-WebSocket-Key longer than the 16
// bytes that ws takes, so ws is handed a valid key and the answer is made from the client's own.
const WEBSOCKET_GUID = '258EAFA5-E914-47DA-95CA-C5AB0DC85B11'
const sockets = new WebSocketServer({ noServer: true })
sockets.on('headers', (headers, req) => {
  const accept = createHash('sha1').update(req.clientKey + WEBSOCKET_GUID).digest('base64')
  headers[headers.findIndex((h) => h.startsWith('Sec-WebSocket-Accept'))] = 'Sec-WebSocket-Accept: ' + accept
})
server.on('upgrade', (req, socket, head) => {
  if (!req.url.startsWith('/mqtt')) return socket.destroy()
  req.clientKey = req.headers['sec-websocket-key']
  req.headers['sec-websocket-key'] = randomBytes(16).toString('base64')
  sockets.handleUpgrade(req, socket, head, (ws) => broker.handle(createWebSocketStream(ws), req))
})
net.createServer(broker.handle).listen(1883, '127.0.0.1')
await new Promise((resolve) => server.listen(443, '127.0.0.1', resolve))

// The users table, keyed by email.
await new Promise((resolve, reject) => {
  ddb.listen(0, '127.0.0.1', () => {
    const request = http.request({
      port: ddb.address().port,
      method: 'POST',
      headers: {
        'Content-Type': 'application/x-amz-json-1.0',
        'X-Amz-Target': 'DynamoDB_20120810.CreateTable',
        'X-Amz-Date': '20260101T000000Z',
        Authorization: `AWS4-HMAC-SHA256 Credential=standin/20260101/${region}/dynamodb/aws4_request, SignedHeaders=host, Signature=0`
      }
    }, (res) => { let text = ''; res.on('data', (c) => { text += c }); res.on('end', () => res.statusCode === 200 ? resolve() : reject(new Error(text))) })
    request.end(JSON.stringify({
      TableName: USERS_TABLE,
      AttributeDefinitions: [{ AttributeName: 'email', AttributeType: 'S' }],
      KeySchema: [{ AttributeName: 'email', KeyType: 'HASH' }],
      ProvisionedThroughput: { ReadCapacityUnits: 5, WriteCapacityUnits: 5 }
    }))
  })
})
fs.writeFileSync(path.join(state, 'ready'), '')
console.log('AWS stand-in up on 127.0.0.1:443 and :1883')
