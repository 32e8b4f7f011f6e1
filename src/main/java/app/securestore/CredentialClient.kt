/*
 * Sends one credential request to a TCP server and reports the outcome through a `ResultListener`.
 * `startConnectThread` runs `connectAndSend` on a new thread. That method opens the socket,
 * AES-encrypts the request and sends it in a framed packet, then calls `readResponse`, which polls
 * the same stream, decrypts the reply and pulls out its Result and Desc fields. The socket,
 * streams and thread live in the companion object, so every instance shares them. Because of this,
 * `readResponse` only works after `connectAndSend` has set `inStream`.
 */
package app.securestore

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket

class CredentialClient(
        ipAddress: String,
        portNumber: Int,
        deviceNumber: String,
        userNumber: String,
        userKeyValue: String,
        cardFormatValue: String,
        badgeValue: String,
        resultListener: ResultListener
) {
    private var ip = ""
    private var port = 0
    private var deviceNo = ""
    private var userNo = ""
    private var userKey = ""
    private var cardFormat = ""
    private var badge = ""
    private lateinit var resultListener : ResultListener

    /**
     * These are shared by all instances, so a second request started while one is running replaces
     * the first one's socket and streams.
     */
    companion object {
        private var socket: Socket = Socket()
        lateinit var outStream: DataOutputStream
        lateinit var inStream: DataInputStream
        lateinit var threadSend: Thread

        // Shared 32-byte AES key (placeholder value).
        private val key = ByteArray(32)

        // All-zero 16-byte IV.
        private val iv = ByteArray(16)
    }

    init {
        ip = ipAddress
        port = portNumber
        deviceNo = deviceNumber
        userNo = userNumber
        userKey = userKeyValue
        cardFormat = cardFormatValue
        badge = badgeValue
        this.resultListener = resultListener
    }

    /**
     * Polls up to five times, sleeping 500 ms after each try, for about 2.5 s in total. It stops
     * early once a full frame is received. Each try appends whatever bytes are available to
     * `temp`, so a frame split across reads is put back together.
     */
    fun readResponse() {
        var temp = byteArrayOf()
        var response = ""
        var result = false
        for(i in 0..4){
            try{
                val available = inStream.available()
                if (available > 0) {
                    val read = ByteArray(available)
                    inStream.read(read)
                    temp += read

                    // The header must start with bytes 1 and 2, the same marker that
                    // `connectAndSend` writes.
                    if (1 == temp[0].toInt() && 2 == temp[1].toInt()) {
                        // Length bytes are unsigned, low byte first.
                        val len = (temp[2].toInt() and 0xFF) + (temp[3].toInt() and 0xFF) * 256
                        // A frame is accepted only when the buffered size is exactly the header
                        // plus its payload. Until then, polling continues.
                        if (len + 4 == temp.size) {
                            val dataBytes = temp.copyOfRange(4, 4 +len)
                            val responseBytes = AesCipher.decrypt(dataBytes, key, iv)
                            var clean = false
                            // From the first zero byte onward, every byte is forced to zero, which
                            // blanks anything left after the reply text.
                            for(i in responseBytes.indices){
                                if(responseBytes[i].toInt() == 0){
                                    clean = true
                                }
                                if(clean){
                                    responseBytes[i] = 0
                                }
                            }
                            val responseString = String(responseBytes)
                            val resultIndex = responseString.indexOf("Result=")
                            if (-1 != resultIndex) {
                                // Only the single character after "Result=" is read. For example,
                                // "Result=0" means success. A non-digit there throws, and the
                                // catch below ends the loop.
                                if (responseString[resultIndex+7].toString().toInt() == 0) {
                                    result = true
                                }
                            }

                            if(!result){
                                // On failure, the message is the text between "Desc=" and the next
                                // newline. For example, "Desc=Denied\n" gives "Denied".
                                val descIndex = responseString.indexOf("Desc=")
                                if (-1 != descIndex) {
                                    val descIndex2 = responseString.indexOf("\n", descIndex)
                                    if (-1 != descIndex2 && descIndex < descIndex2){
                                        response = responseString.substring(descIndex+5, descIndex2)
                                    }
                                }
                            }

                            print("Received  : $responseBytes")
                            break
                        }
                    }
                }
                Thread.sleep(500)
            }catch(ex: Exception){
                ex.printStackTrace()
                break
            }
        }

        // If the reply had neither a success result nor a description, a generic failure message
        // is used.
        if(!result && response.isEmpty()){
            response = "Can not connected"
        }

        resultListener.onResult(result, response)
    }

    fun startConnectThread(){
        threadSend = Thread { connectAndSend() }
        threadSend.start()
    }

    /**
     * Meant to run off the main thread through `startConnectThread`, since it blocks on network
     * I/O and on `readResponse`'s sleeps.
     */
    fun connectAndSend() {
        var connected = false
        try {
            socket = Socket(ip, port)
            outStream = DataOutputStream(socket.getOutputStream())
            inStream = DataInputStream(socket.getInputStream())

            // The request is plain text in query-string form. It is built from the values copied
            // in by `init`.
            var str = "Credential?DeviceNo=" + deviceNo.toString() + "&UserNo=" + userNo.toString() + "&UserKey=" + userKey.toString() + "&PassID=" + badge.toString()

            // Set either W36-9 or W26-3 to TCP payload only when W36-9 or W26-3 is selected.
            if (0 == cardFormat.compareTo("W36-9")) {
                // Only these two formats add a Format field and a trailing newline. Any other
                // format sends the request without either.
                str += "&Format=36\n"
            } else if (0 == cardFormat.compareTo("W26-3")) {
                str += "&Format=26\n"
            }

            print("Send : $str")

            val dataBytes = str.toByteArray()
            val encryptedDataBytes = AesCipher.encrypt(dataBytes, key, iv)
            print("Send : $encryptedDataBytes")

            // Conduct payload header and packet.
            val dataLen = encryptedDataBytes.size
            // The length is written low byte first. For example, 272 bytes gives len0 = 16 and
            // len1 = 1, so the header can express lengths up to 65535.
            val len0 = dataLen % 256
            val len1 = dataLen / 256

            val payload = ByteArray(dataLen + 4)  // + 4 header bytes.

            payload[0] = 1
            payload[1] = 2
            payload[2] = len0.toByte()
            payload[3] = len1.toByte()

            encryptedDataBytes.copyInto(payload, 4, 0, encryptedDataBytes.size)

            outStream.write(payload)           // Socket write.

            readResponse()
            // `connected` is set only after `readResponse` has already notified the listener, so
            // the call below fires only when an exception cut the exchange short.
            connected = true
        } catch(ex : Exception) {
            ex.printStackTrace()
        } finally {
            // The socket is closed whether or not the exchange succeeded.
            socket.close()
        }

        if(!connected){
            resultListener.onResult(connected, "Can not connected")
        }
    }

    interface ResultListener {
        fun onResult(result: Boolean, message: String)
    }
}
