/*
 * Runs a non-blocking NIO selector loop that accepts incoming peer connections, opens outgoing
 * ones and moves bytes between socket channels and per-channel handler objects. Other threads
 * never touch the selector directly: initiateConnection and send add entries to pendingChanges and
 * wake the selector, and run applies them at the start of each pass before it blocks in select.
 * Bytes read from a channel go to the IncomingMessageQueue, and dispatchMessage routes a protocol
 * number (1 key exchange, 2 message, 3 file) to a handler that is created on first use and kept in
 * channelHandlers. Outgoing bytes are queued per channel in writeQueues and drained by write on
 * the selector thread. start(port) must run first, because it creates the selector that queued
 * changes and wakeups depend on.
 */
package com.zenlerio.jio.jiocore.discovery;

import android.util.Log;

import com.zenlerio.jio.jiocore.nio.handler.FileReceiver;
import com.zenlerio.jio.jiocore.nio.handler.FileSender;
import com.zenlerio.jio.jiocore.nio.handler.IncomingMessageQueue;
import com.zenlerio.jio.jiocore.nio.handler.KeyExchanger;
import com.zenlerio.jio.jiocore.nio.handler.MessageDispatcher;
import com.zenlerio.jio.jiocore.nio.handler.MessageHandler;
import com.zenlerio.jio.jiocore.nio.handler.ProtocolException2;
import com.zenlerio.jio.jiocore.message.ChannelInfo;
import com.zenlerio.jio.jiocore.message.MessageException;
import com.zenlerio.jio.jiocore.message.ReceivedFile;
import com.zenlerio.jio.jiocore.objects.JioPeerDevice;
import com.zenlerio.jio.jiocore.utils.Logger;
import com.zenlerio.jio.jiocore.utils.ThreadManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;

/**
 * Runnable so that start can run the selector loop in run on a thread of its own.
 */
public class NIOChannelController implements Runnable {

   private static final Logger logger = Logger.getInstance();

   /**
    * Kept across start calls: initServerSelector reuses it while it is open, and it also serves as
    * the lock in initServerSelector and closeServerSocketChannel.
    */
   private ServerSocketChannel serverSocketChannel = null;
   private Selector selector;

   private PeerConnectionListener peerConnectionListener;

   /**
    * Starts true so the first start call proceeds. stop sets it, and run sets it again once the
    * loop ends; run checks it on each pass and right after select returns.
    */
   private boolean stopped = true;

    /**
     * Guarded by its own monitor. Other threads add entries, and the selector thread applies and
     * clears them. A readSize of 1 means register the channel with writeSize as interest ops; 2
     * means replace the key's interest ops with writeSize.
     */
    private final List<ChannelInfo> pendingChanges = new LinkedList<ChannelInfo>();
    /**
     * One bounded queue of ByteBuffers per channel, created by the first send to that channel and
     * drained by write on the selector thread.
     */
    private final Map<SocketChannel, BlockingQueue> writeQueues = Collections.synchronizedMap(new HashMap<SocketChannel, BlockingQueue>());
    /**
     * Per-channel slots by index: 1 holds the KeyExchanger, 2 the MessageDispatcher, 3 the
     * FileSender and 4 the FileReceiver.
     */
    private final Map<SocketChannel, MessageHandler[]> channelHandlers = Collections.synchronizedMap(new HashMap<SocketChannel, MessageHandler[]>());
    /**
     * Shared by every read on the selector thread and cleared before each use. One read call
     * copies at most this many bytes, and more remaining data waits for the next readable event.
     */
    private final ByteBuffer readBuffer = ByteBuffer.allocate(262164);
    /**
     * Runs on the INCOMING thread that the constructor starts; read hands it each chunk of bytes
     * with tag 1.
     */
    private final IncomingMessageQueue incomingReader =
            new IncomingMessageQueue(this);

    /**
     * Maps a peer's public key string to its channel. registerPeerChannel fills it, and
     * cleanupData closes every channel in it and then empties it.
     */
    private final Map<String, SocketChannel> peerChannels = new HashMap<String, SocketChannel>();
    private TimeoutListener fileTransferListener;
    /**
     * Time of the last progress report; it starts at 0, so the first onFileProgress call always
     * reports.
     */
    private long lastProgressTime;


    final JioDiscoveryService discoveryService;
    private boolean secure;

    /**
     * Selector thread created by each successful start; stop interrupts it.
     */
    private Thread thread;

    /**
     * Starts the INCOMING reader thread at once, apart from start and stop; neither stop nor the
     * cleanup at the end of run touches that thread.
     */
    public NIOChannelController(JioDiscoveryService discoveryService, boolean secure) {
        logger.debug("NIOChannelController", "NIOChannelController("+discoveryService+","+secure+") mStopped? "+stopped);
        this.discoveryService = discoveryService;
        this.secure = secure;
        Thread t = new Thread(incomingReader);
        t.setName("INCOMING");
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }
    public void setPeerConnectionListener(PeerConnectionListener listener) {
        logger.debug("NIOChannelController", "setPeerConnectionListener: "+listener);
        this.peerConnectionListener = listener;
    }
    public void setFileTransferListener(TimeoutListener callback) {
        logger.debug("NIOChannelController", "setFileTransferListener: "+callback);
        fileTransferListener = callback;
    }

    /**
     * Has an effect only when stopped. If no selector can be built, for example because bind
     * throws, stopped goes back to true so that a later start can try again.
     */
    public void start(int port) {
        logger.info("NIOChannelController", "start: port=" + port);
        if (stopped) {
            stopped = false;

            try {
                selector = initServerSelector(port);
                logger.info("NIOChannelController", "start: mSelector=" + selector);
            } catch (IOException e) {
                selector = null;
                e.printStackTrace();
            }

            // Start a new thread
            if (selector != null) {
                // A fresh thread on every successful start, since a Thread object cannot be
                // restarted.
                thread = new Thread(this);
                thread.start();
                logger.info("NIOChannelController", "start: DONE");
            } else {
                stopped = true;
                logger.debug("NIOChannelController", "start: CANNOT START .. NO SELECTOR");
            }
        } else {
            logger.debug("NIOChannelController", "start: WE ARE ALREADY STARTED. DON'T START AGAIN WITHOUT STOPPING");
        }
    }

   /**
    * Sets the flag and wakes select so run sees stopped as soon as select returns. The data,
    * selector and server channel are cleaned up at the end of run on the selector thread, and this
    * method returns without waiting for that.
    */
   public void stop() {
       logger.debug("NIOChannelController", "stop:");
       stopped = true;
       if (selector != null && selector.isOpen()) {
           selector.wakeup();
       }
       if (thread != null) {
           thread.interrupt();
       }

       logger.debug("NIOChannelController", "stop: DONE");
   }

    /**
     * Each pass applies the queued changes, blocks in select and then handles every ready key.
     * Once the loop ends, the maps and channels, then the selector, then the server channel are
     * cleaned up in that order.
     */
    @Override
    public void run() {
        // ClosedSelectorException and SocketException end the loop. A failed outgoing connect is
        // reported by finishConnect and ends only its own channel. CancelledKeyException and other
        // IOExceptions only skip to the next pass.
        while (!stopped) {
            try {
                // Process any pending changes
                synchronized(pendingChanges) {
                    // Changes are applied here on the selector thread because register and
                    // interestOps called from another thread can block while this selector is
                    // inside select.
                    for (ChannelInfo change : pendingChanges) {
                        switch (change.readSize) {
                        case 1:
                            // register the channel with the requested interest ops
                            try {
                                // For a connect, writeSize is OP_CONNECT as queued by
                                // initiateConnection.
                                change.channel.register(selector, change.writeSize);
                            } catch (ClosedChannelException e) {
                                logger.debug("NIOChannelController", "run: channel closed before register " + e.toString());
                            }
                            break;
                        case 2:
                            // The change comes from send, which asks for OP_WRITE. It is skipped
                            // when the channel has no key on this selector yet or the key was
                            // cancelled.
                            SelectionKey key = change.channel.keyFor(selector);
                            if (key != null && key.isValid()) {
                                key.interestOps(change.writeSize);
                            }
                            break;
                        }
                    }
                    // Cleared inside the same lock, so each change is applied once and none added
                    // in the meantime can be lost.
                    pendingChanges.clear();
                }

                // Wait for an event on one of the registered channels
                Set<SelectionKey> selectedKeys;
                try {
                    // Returns when a key is ready or another thread calls wakeup, as send,
                    // initiateConnection and stop do.
                    selector.select();
                    if (stopped) {
                        logger.debug("NIOChannelController", "run: stopped!");
                        break;
                    }
                    selectedKeys = selector.selectedKeys();

                } catch (NullPointerException | ClosedSelectorException e) {
                    logger.debug("NIOChannelController", "run: selector FINISHED " + e.toString());
                    if (peerConnectionListener != null) {
                        peerConnectionListener.onPeerDisconnected(null,null);
                    }
                    break;
                }

                // Iterate over the set of keys for which events are available
                Iterator<SelectionKey> selectedKeysIterator = selectedKeys
                        .iterator();
                while (selectedKeysIterator.hasNext()) {
                    SelectionKey key = selectedKeysIterator.next();
                    // The selector never removes keys from its selected set itself; without this,
                    // the same event would be handled again on the next pass.
                    selectedKeysIterator.remove();

                    if (!key.isValid()) {
                        // Skip invalid keys
                        continue;
                    }

                    // Only one operation runs per key per pass. A key ready for both reading and
                    // writing is read now and written on a later pass.
                    if (key.isConnectable()) {
                        logger.debug("NIOChannelController", "CONNECTABLE KEY: " + key);
                        finishConnect(key);
                    } else if (key.isAcceptable()) {
                        logger.debug("NIOChannelController", "ACCEPTABLE KEY: " + key);
                        accept(key);
                    } else if (key.isReadable()) {
                        read(key);
                    } else if (key.isWritable()) {
                        write(key);
                    }
                }

            } catch (ClosedSelectorException e) {
                logger.debug("NIOChannelController", "run: THIS SELECTOR WAS NO USE TO US .. " + e.toString());
                if (peerConnectionListener != null) {
                    peerConnectionListener.onPeerDisconnected(null,null);
                }
                break;
            } catch (CancelledKeyException e) {
                logger.debug("NIOChannelController", "run: THIS KEY WAS NO USE TO US .. " + e.toString());
            } catch (SocketException e) {
               logger.debug("NIOChannelController", "run: STOPPING due to " + e.toString());
               if (peerConnectionListener != null) {
                   peerConnectionListener.onPeerDisconnected(null,null);
               }
               break;
            } catch (IOException e) {
               logger.debug("NIOChannelController", "run: PROBLEM " + e.toString());
               e.printStackTrace();
            }


        }
        logger.debug("NIOChannelController", "RUN STOPPED");

        // Set again because the loop can also end by break on an exception while stopped is still
        // false.
        stopped = true;
        cleanupData();
        cleanupSelector();
        try {
            closeServerSocketChannel();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

   /**
    * Queues a buffer for the channel and asks the selector thread to write it. Blocks when 5
    * buffers are already waiting, until write drains one. On a channel whose connect is still
    * pending, no interest change is queued; finishConnect sets OP_WRITE itself once the connect
    * completes.
    */
   public void send(SocketChannel channel, ByteBuffer byteBuffer) throws MessageException {

      if (channel == null) {
         throw new MessageException("NO SOCKET CHANNEL FOR THIS REQUEST");
      }

      BlockingQueue queue;
      // Lookup and creation happen under one lock so two callers cannot each create a queue for
      // the same channel.
      synchronized (this.writeQueues) {
          queue = this.writeQueues.get(channel);
          if (queue == null) {
              queue = new ArrayBlockingQueue(5);
              this.writeQueues.put(channel, queue);
          }
      }

      // And queue the data we want written
      try {
          queue.put(byteBuffer);
      } catch (InterruptedException e) {
          // Restores the interrupt flag that put cleared before the caller gets the exception.
          Thread.currentThread().interrupt();
          throw new MessageException("INTERRUPTED WHILE QUEUEING DATA");
      }

       // Indicate we want the interest ops set changed
       if (channel.isConnected()) {
           synchronized(this.pendingChanges) {
               this.pendingChanges.add(new ChannelInfo(channel,
                       2, SelectionKey.OP_WRITE));
           }
       }


       // Wakes select so the new OP_WRITE change is applied without waiting for some other event.
       if (selector != null) {
           selector.wakeup();
       } else {
           logger.debug("NIOChannelController", "send: NULL SELECTOR!");
       }
   }

    /**
     * Called at the end of run. Handler objects are only removed from the map here, and channels
     * accepted by accept are not in peerChannels; cleanupSelector closes those through their keys.
     */
    public void cleanupData() {
        logger.debug("NIOChannelController", "cleanupData");
        pendingChanges.clear();
        writeQueues.clear();
        channelHandlers.clear();
        for (SocketChannel sc : peerChannels.values()) {
            try {
                sc.close();
            } catch (IOException e) {
                logger.debug("NIOChannelController", "run: PROBLEM cleaning up " + sc + ": " + e.toString());
            }
        }
        peerChannels.clear();
    }

   /**
    * Closes the channel of every key still registered, cancels the key and then closes the
    * selector. Errors from keys changing or closing during the loop are logged and the selector is
    * still closed.
    */
   public void cleanupSelector() {
      logger.debug("NIOChannelController", "cleanupSelector: mSelector.isOpen? " + ((selector == null) ? "-" : selector.isOpen()));
      try {
          if (selector != null && selector.isOpen()) {
              selector.wakeup();

              try {
                  for (SelectionKey key : selector.keys()) {
                      logger.debug("NIOChannelController", "cleanupSelector: key=" + key);
                      key.channel().close();
                      key.cancel();
                  }
              } catch (ConcurrentModificationException e) {
                  logger.debug("NIOChannelController", "cleanupSelector: as we are closing down is it ok to ignore this? " + e.toString());
                  e.printStackTrace();
              } catch (ClosedSelectorException | CancelledKeyException e) {
                  logger.debug("NIOChannelController", "cleanupSelector: selector FINISHED " + e.toString());
              }

              selector.close();
          }
      } catch (IOException e) {
          e.printStackTrace();
      }
   }


    /**
     * Opens a connection to the peer device, sharing a secret key first when the connection is secure.
     */
    public void connectToDevice(String localDeviceId, JioPeerDevice peerDevice) throws IOException {
       logger.info("NIOChannelController", "connectToDevice(" + localDeviceId+ " to " +
               ((peerDevice == null) ? "-" : peerDevice.getUuid()) + ")");

       // With no peer there is nothing to connect, so the listener gets a disconnect with null
       // arguments.
       if (peerDevice == null) {
           logger.debug("NIOChannelController", "connectToDevice: cannot connect to null device");
           if (peerConnectionListener != null) {
               peerConnectionListener.onPeerDisconnected(null, null);
           }
           return;
       }

       String ipAddress = peerDevice.getIpAddress();
       int port = peerDevice.getPort();
       logger.info("NIOChannelController", "connectToDevice: create " + ((secure) ? "secure" : "open") +
               " connection to " + ipAddress + ":" + port);
       // Returns as soon as the non-blocking connect has been started; the register change it
       // queues is applied by the selector thread.
       SocketChannel socketChannel = initiateConnection(ipAddress, port);


       // On the secure path the peer is neither registered nor reported here. onKeyExchange
       // reports it once the reply confirms the key exchange.
       if (secure) {
           logger.info("NIOChannelController", "connectToDevice: shareSecretKey");
           shareSecretKey(localDeviceId, peerDevice, socketChannel);
       } else {
           // A non-blocking connect can complete inside connect itself or stay pending. Either
           // way the peer is registered and reported here: send queues data while the connect is
           // pending, and finishConnect flushes it.
           if (socketChannel.isConnected() || socketChannel.isConnectionPending()) {
              logger.info("NIOChannelController", "connectToDevice: we are connected already: peer " + peerDevice);
               registerPeerChannel(peerDevice.getPublicKeyString(), socketChannel);
               if (peerConnectionListener != null) {
                   peerConnectionListener.onPeerConnected(peerDevice, socketChannel);
               }
           } else if (!socketChannel.isConnectionPending()) {
               logger.debug("NIOChannelController", "connectToDevice: PROBLEM ... we are not connecting to " + ipAddress);
               if (peerConnectionListener != null) {
                   peerConnectionListener.onPeerDisconnected(peerDevice,socketChannel);
               }
           }
       }
   }

   /**
    * Looks up the peer's channel by public key, encrypts the text and queues it on that channel's
    * MessageDispatcher with tag 2. Returns true once it is queued and false on a MessageException
    * or null input; a null peer is also reported as a disconnect.
    */
   public boolean sendJson(JioPeerDevice peer, String dataStr) {
       boolean sent = false;
       String publicKey = null;
       if (peer != null && dataStr != null) {
           try {
               publicKey = peer.getPublicKeyString();
               SocketChannel socketChannel = getPeerChannel(publicKey);
               MessageDispatcher dispatcher = getMessageSender(socketChannel);
               ByteBuffer encrypted =
                       CipherManager.getInstance().encryptToBuffer(dataStr);

               // Copies only the bytes between position and limit, because enqueue takes a byte
               // array.
               byte[] message = new byte[encrypted.remaining()];
               encrypted.get(message);
               dispatcher.enqueue(socketChannel, message, 2);
               sent = true;
           } catch (MessageException e) {
               logger.debug("NIOChannelController", "sendJSON: PROBLEM "+e.toString());
           }
       } else {
           logger.debug("NIOChannelController", "sendJSON: ERROR peer=" + peer + ", dataStr=" + dataStr);
           if (peer == null) {
               peerConnectionListener.onPeerDisconnected(null,null);
           }
       }
       return sent;
   }

    /**
     * Only reads slot 1 and never creates an exchanger; shareSecretKey is what fills it, so null
     * means this side did not start the exchange.
     */
    private KeyExchanger getKeyExchanger(SocketChannel socketChannel) {
        KeyExchanger exchanger = null;
        MessageHandler[] channelHandler = getChannelHandlers(socketChannel);
        if (channelHandler[1] != null) {
            exchanger = (KeyExchanger)channelHandler[1];
        }
        return exchanger;
    }

    /**
     * Creates the dispatcher on first use and stores the array again, because getChannelHandlers
     * returns an unstored array for a channel it does not know.
     */
    private MessageDispatcher getMessageSender(SocketChannel socketChannel) {
        MessageDispatcher rtn = null;
        MessageHandler[] channelHandler = getChannelHandlers(socketChannel);
        if (channelHandler[2] == null) {
            rtn = new MessageDispatcher(this);
            channelHandler[2] = rtn;
            channelHandlers.put(socketChannel, channelHandler);
        } else {
            rtn = (MessageDispatcher)channelHandler[2];
        }
        return rtn;
    }

    /**
     * Starts one FILE SENDER thread per channel on first use and stores it in slot 3.
     */
    private FileSender getFileSender(SocketChannel socketChannel) {
        FileSender rtn = null;
        MessageHandler[] channelHandler = getChannelHandlers(socketChannel);
        if (channelHandler[3] == null) {
            rtn = new FileSender(this);
            rtn.setCallback(fileTransferListener);
            Thread t = new Thread(rtn);
            t.setName("FILE SENDER");
            t.start();

            channelHandler[3] = rtn;
            channelHandlers.put(socketChannel, channelHandler);
        } else {
            rtn = (FileSender)channelHandler[3];
        }
        return rtn;
    }

    /**
     * Starts one FILE RECEIVER thread per channel on first use and stores it in slot 4.
     */
    private FileReceiver getFileReceiver(SocketChannel socketChannel) {
        FileReceiver rtn = null;
        MessageHandler[] channelHandler = getChannelHandlers(socketChannel);
        if (channelHandler[4] == null) {
            rtn = new FileReceiver(this);
            Thread t = new Thread(rtn);
            t.setName("FILE RECEIVER");
            t.start();

            channelHandler[4] = rtn;
            channelHandlers.put(socketChannel, channelHandler);
        } else {
            rtn = (FileReceiver)channelHandler[4];
        }
        return rtn;
    }
    /**
     * The put is needed for the same reason: for an unknown channel the array from
     * getChannelHandlers lives nowhere else.
     */
    private void setChannelHandler(SocketChannel socketChannel,
                                   MessageHandler handler, int i) {

        MessageHandler[] channelHandler = getChannelHandlers(socketChannel);
        channelHandler[i] = handler;
        channelHandlers.put(socketChannel, channelHandler);
    }

    /**
     * Returns the stored array, or a new 5-slot array that is not stored; slot 0 is never used in
     * this class.
     */
    private MessageHandler[] getChannelHandlers(SocketChannel socketChannel) {
        MessageHandler[] rtn = channelHandlers.get(socketChannel);
        if (rtn == null) {
            rtn = new MessageHandler[5];
        }
        return rtn;
    }

    /**
     * Registers the file with the channel's FileReceiver first and only then queues the encrypted
     * request with tag 2. Returns true once it is queued; startTime appears only in the log lines.
     */
    public boolean requestFile(JioPeerDevice peer, ReceivedFile receivedFile, String dataStr) {
        long startTime = System.currentTimeMillis();
        boolean request = false;

        try {
            SocketChannel socketChannel = peerChannels.get(peer.getPublicKeyString());
            FileReceiver rtn = getFileReceiver(socketChannel);
            ByteBuffer encrypted =
                    CipherManager.getInstance().encryptToBuffer(dataStr);

            byte[] message = new byte[encrypted.remaining()];
            encrypted.get(message);
            rtn.addFile(socketChannel, receivedFile);
            rtn.enqueue(socketChannel, message, 2);
            request = true;
            logger.info("NIOChannelController", "requestFile:"+startTime+" " + receivedFile.getName() +
                    " socketChannel="+socketChannel+" requesting");
        } catch (MessageException e) {
            logger.debug("NIOChannelController", "requestFile:"+startTime+" " + receivedFile.getName() + " PROBLEM " +
                    e.toString());
        }
        return request;
    }

    /**
     * Frames the text as an 8-byte sequence id followed by its UTF-8 bytes and queues it
     * unencrypted on the channel's FileSender. For example, id 7 and "hi" give 10 bytes: 00 00 00
     * 00 00 00 00 07 then 68 69, since ByteBuffer is big-endian by default.
     */
    public boolean sendLongMessage(JioPeerDevice peer, String dataStr, long sequenceId) {
        boolean queued = false;

        try {
            SocketChannel socketChannel = peerChannels.get(peer.getPublicKeyString());
            FileSender sender = getFileSender(socketChannel);

            byte[] b = dataStr.getBytes("UTF-8");
            ByteBuffer idBuffer = ByteBuffer.allocate(b.length+8);
            idBuffer.putLong(sequenceId);
            idBuffer.put(b);
            // After the puts the position sits at the end; rewind moves it back to 0 so remaining
            // covers all b.length+8 bytes.
            idBuffer.rewind();

            byte[] message = new byte[idBuffer.remaining()];
            idBuffer.get(message);
            sender.enqueue(socketChannel, message, 2);
            queued = true;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return queued;
    }

    /**
     * A null object is ignored. Otherwise the message is handled by a ReceiveMessageTask run
     * through ThreadManager, named after the start time.
     */
    public void handleJsonMessage(final SocketChannel socketChannel, final JSONObject obj) {
        if (obj != null) {
            long startTime = System.currentTimeMillis();

            final ReceiveMessageTask receivedMessage =
                    new ReceiveMessageTask(this, socketChannel, obj);
            ThreadManager.getInstance().executeBlocking(receivedMessage,
                    "JSON MESSAGE @" + startTime);
        }
    }

    /**
     * Throttles reports: if the last one was at 1000 ms, a call at 1080 ms is dropped and one at
     * 1101 ms is reported and becomes the new reference time.
     */
    public void onFileProgress(ReceivedFile file) {
        // Report progress at most every 100 ms
        if (System.currentTimeMillis() - lastProgressTime > 100) {
            fileTransferListener.onTimeout(file.length());
            lastProgressTime = System.currentTimeMillis();
        }
    }

    public void onFileSent(String remoteFileName) {
        logger.debug("NIOChannelController", "onFileSent: " + remoteFileName+" sent");
    }

    public void onFileReceived(ReceivedFile file) {
        logger.info("NIOChannelController", "onFileReceived: " + file.getAbsolutePath()+" .. "+file.length()+" bytes received");
        // A new thread for each received file runs the DispatchMessageTask.
        new Thread(new DispatchMessageTask( this, file)).start();
    }

    /**
     * Null keys are ignored, and registering the same key again replaces its channel.
     */
    public void registerPeerChannel(String publicKeyStr, SocketChannel socketChannel) {
        if (publicKeyStr != null) {
            this.peerChannels.put(publicKeyStr, socketChannel);
        }
    }

   public SocketChannel getPeerChannel(String keyStr) {
      return peerChannels.get(keyStr);
   }

   /**
    * Checks for null again inside the lock, so a second caller that waited finds the field already
    * null and does nothing.
    */
   private void closeServerSocketChannel() throws IOException {
       logger.debug("NIOChannelController", "closeServerSocketChannel: mServerSocketChannel "+serverSocketChannel);
       if (serverSocketChannel != null) {
              synchronized (serverSocketChannel) {
                 if (serverSocketChannel != null) {
                     serverSocketChannel.close();
                     serverSocketChannel = null;
                 }
              }
       }
   }


   /**
    * For a ServerSocketChannel validOps is always OP_ACCEPT, so in practice this test asks whether
    * the channel exists and is open.
    */
   private boolean hasValidServerSocketChannel() {
       logger.debug("NIOChannelController", "existingValidServerSocketChannel: mServerSocketChannel=" +
               serverSocketChannel+
               ", open? "+((serverSocketChannel == null) ? "-" : serverSocketChannel.isOpen())+
               ", registered? "+((serverSocketChannel == null) ? "-" : serverSocketChannel.isRegistered())+
               ", valid ops: "+((serverSocketChannel == null) ? "-" : serverSocketChannel.validOps()));
       return (serverSocketChannel != null
               && serverSocketChannel.isOpen()
               && serverSocketChannel.validOps() == SelectionKey.OP_ACCEPT);
   }
   

    /**
     * Reuses the server channel while it is open, and otherwise closes it and opens a new
     * non-blocking one. Binds only if it is not bound yet, then opens a new selector and registers
     * the channel for OP_ACCEPT. Returns null if stopped, or if the socket is still unbound.
     */
    private Selector initServerSelector(int port) throws IOException {

        Selector rtn = null;
        if (stopped) {
            logger.debug("NIOChannelController", "initServerSelector: NIOChannelController STOPPED");
            return rtn;
        }

        if (!this.hasValidServerSocketChannel()) {

            closeServerSocketChannel();

            // Create a new non-blocking server socket channel
            serverSocketChannel = ServerSocketChannel.open();
            serverSocketChannel.configureBlocking(false);
        }

        // Same lock as closeServerSocketChannel, so the channel cannot be closed between the
        // stopped check and the bind.
        synchronized(this.serverSocketChannel) {

            // Bind the server socket to the specified port
            logger.info("NIOChannelController", "initServerSelector: mServerSocketChannel=" + serverSocketChannel+", stopped? "+stopped);
            if (stopped) {
                return rtn;
            }

            ServerSocket serverSocket = this.serverSocketChannel.socket();
            // Must be set before bind; it allows the port to be bound again while an earlier
            // connection on it is still in TIME_WAIT.
            serverSocket.setReuseAddress(true);

            logger.warn("NIOChannelController", "initServerSelector: try to bind to port " + port);
            logger.info("NIOChannelController", "initServerSelector: serverSocket is " + ((serverSocket.isBound()) ? "" : "NOT ") + "bound");
            if (!serverSocket.isBound()) {

                // Only a port is given, so the socket listens on the wildcard address of every
                // local interface.
                InetSocketAddress inetAddress = new InetSocketAddress(port);
                serverSocket.bind(inetAddress);

                // Log the receive buffer size and timeout of the listening socket
                logger.debug("NIOChannelController", "initServerSelector: receive buffer size: " + serverSocket.getReceiveBufferSize());

                logger.debug("NIOChannelController", "initServerSelector: so timeout: " + serverSocket.getSoTimeout());


                logger.warn("NIOChannelController", "initServerSelector: bound to "+serverSocket.getInetAddress().getHostAddress()+
                        " local port "+serverSocket.getLocalPort());
            } else {

                logger.debug("NIOChannelController", "initServerSelector: WE ARE ALREADY BOUND. mSelector=" + this.selector+
                        ", mServerSocketChannel=" + this.serverSocketChannel);
            }

            if (serverSocket.isBound()) {

                // Create a new selector
                rtn = Selector.open();
                logger.info("NIOChannelController", "initServerSelector: register to ACCEPT connections");
                serverSocketChannel.register(rtn, SelectionKey.OP_ACCEPT);
            } else {
                logger.debug("NIOChannelController", "initServerSelector: NOT BOUND can't register to accept connections");
            }
        }
        logger.info("NIOChannelController", "initServerSelector: stopped? "+stopped+", mServerSocketChannel=" + serverSocketChannel+
                ", valid ops="+((serverSocketChannel == null) ? "-" : serverSocketChannel.validOps())+", selector="+rtn);
        return rtn;
    }
    
    /**
     * The connect is started here, but registration for OP_CONNECT is queued for the selector
     * thread. If the selector is null, the change stays queued until a run loop applies it.
     */
    private SocketChannel initiateConnection(String ipAddress, int port) throws IOException {
        logger.warn("NIOChannelController", "initiateConnection");
        // Create a non-blocking socket channel
        SocketChannel socketChannel = SocketChannel.open();
        socketChannel.configureBlocking(false);
    
        // Kick off connection establishment
        socketChannel.connect(new InetSocketAddress(ipAddress, port));
    
        // Queue a channel registration since the caller is not the
        // selecting thread. As part of the registration we'll register
        // an interest in connection events. These are raised when a channel
        // is ready to complete connection establishment.
        logger.debug("NIOChannelController", "initiateConnection: register for CONNECT");
        synchronized(pendingChanges) {
           pendingChanges.add(new ChannelInfo(socketChannel,
                 1, SelectionKey.OP_CONNECT));
        }
        if (selector != null) {
            selector.wakeup();
        }
        return socketChannel;
    }

    /**
     * Runs on the selector thread. A failed connect cancels the key and reports that channel
     * disconnected.
     */
    private void finishConnect(SelectionKey key) {
        SocketChannel socketChannel = (SocketChannel) key.channel();

        logger.debug("NIOChannelController", "connect("+key+") socketChannel="+socketChannel);


        // Finish the connection. If the connection operation failed
        // this will raise an IOException.
        try {
            socketChannel.finishConnect();
            logger.debug("NIOChannelController", "connect("+key+") socketChannel finished? ");
        } catch (IOException e) {
            Log.e("NIOChannelController", "connect("+key+") PROBLEM " + e.toString());
            key.cancel();
            if (peerConnectionListener != null) {
                peerConnectionListener.onPeerDisconnected(null, socketChannel);
            }
            return;
        }

        // Register an interest in writing on this channel
        logger.debug("NIOChannelController", "connect("+key+") set WRITE on socketChannel="+socketChannel);
        key.interestOps(SelectionKey.OP_WRITE);
    }

    /**
     * Runs on the selector thread, so it registers the new channel directly. The channel is only
     * registered for reading; no handlers or peer entry are created here.
     */
    private void accept(SelectionKey key) throws IOException {
        Log.e("NIOChannelController", "accept(" + key + ")");
        // For an accept to be pending the channel must be a server socket channel.
        ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key
                .channel();

        // Accept the connection and make it non-blocking
        SocketChannel socketChannel = serverSocketChannel.accept();
        Log.e("NIOChannelController", "accept(" + key + ") socketChannel=" + socketChannel);

        // accept on a non-blocking server channel returns null when no connection is actually
        // waiting.
        if (socketChannel == null) {
            Log.e("NIOChannelController", "accept(" + key + ") socketChannel is NULL after accepting");
            return;
        }

        socketChannel.socket();

        socketChannel.configureBlocking(false);
        Log.e("NIOChannelController", "accept(" + key + ") register READ on socketChannel=" + socketChannel);


        socketChannel.register(selector, SelectionKey.OP_READ);
    }

    /**
     * A null result from readBytes means end of stream, so the channel is closed, its key
     * cancelled and the disconnect reported. Otherwise the bytes go to incomingReader as read.
     */
    private void read(SelectionKey key) throws IOException {
        long timeStart = System.nanoTime();
        SocketChannel socketChannel = (SocketChannel) key.channel();
        try {
            byte[] m = readBytes(socketChannel);
            if (m == null) {
                key.channel().close();
                key.cancel();

                peerConnectionListener.onPeerDisconnected(null, socketChannel);
            } else {
                incomingReader.enqueue(socketChannel, m, 1);
            }

        } catch (IOException e) {
            logger.debug("NIOChannelController", "read: "+key+" abrupt finish to reading .. closing channel at "+(System.nanoTime() - timeStart)+" nanosec");
            logger.debug("NIOChannelController", "read: "+key+" were we deliberately stopped? "+stopped);

            logger.debug("NIOChannelController", "read: "+key+" "+e.toString());
            // Remote entity shut the socket down cleanly or something abruptly
            // Cancel the channel's registration with our selector
            key.cancel();
            // The key is cancelled before the channel is closed, and both happen before the
            // listener is told, so no later pass selects this channel again.
            socketChannel.close();
            e.printStackTrace();

            peerConnectionListener.onPeerDisconnected(null, socketChannel);
        }


    }

    /**
     * Writes at most one whole buffer per write event. The loop ends when the head buffer is fully
     * written, or when the socket accepts 0 bytes and the rest waits for the next event. The key
     * goes back to OP_READ only once the queue is empty.
     */
    private void write(SelectionKey key) throws IOException {
        SocketChannel socketChannel = (SocketChannel) key.channel();
        BlockingQueue queue = (BlockingQueue)this.writeQueues.get(socketChannel);
        if (queue != null) {
            ByteBuffer byteBuffer = null;
            // A partly written buffer stays at the head of the queue and is retried in this loop.
            // When the socket accepts no bytes, the next write event resumes it.
            while (!queue.isEmpty() || byteBuffer != null) {

                // If none is being sent then get the next
                if (byteBuffer == null) {
                    byteBuffer = (ByteBuffer)queue.peek();
                }

                if (byteBuffer != null) {
                    int written = socketChannel.write(byteBuffer);

                    if (!byteBuffer.hasRemaining()) {
                        // The buffer is removed only once fully written, so a partly written one
                        // keeps its position and is resumed from there.
                        queue.poll();
                        // One buffer is fully written; the next write event sends the next one
                        break;
                    }
                    if (written == 0) {
                        break;
                    }
                }


            }

            if (queue.isEmpty()) {
                key.interestOps(SelectionKey.OP_READ);
            }
        } else {
            logger.debug("NIOChannelController", "write(" +key+") writing queue is null so switch to READ and wait?");
            key.interestOps(SelectionKey.OP_READ);
        }

    }
    
    /**
     * Clears the shared buffer, reads once, flips it and copies out exactly the bytes read.
     * Returns null on end of stream (-1), and an empty array when 0 bytes were read.
     */
    private byte[] readBytes(SocketChannel socketChannel) throws IOException {
        this.readBuffer.clear();

        int numRead = socketChannel.read(this.readBuffer);
        if (numRead == -1) {
            return null;
        }
        this.readBuffer.flip();
        byte[] data = new byte[this.readBuffer.remaining()];
        readBuffer.get(data);

        return data;
    }

    /**
     * Requires the peer's public key; without it the peer is reported disconnected. The handshake
     * built from this device's id is queued with tag 2 on a new KEY EXCHANGER thread, and the
     * exchanger is stored in slot 1 so onKeyExchange finds it when the peer replies.
     */
    private void shareSecretKey(String thisDeviceId,
                                JioPeerDevice peerDevice,
                                SocketChannel socketChannel) {
        if (peerDevice.getPublicKey() == null) {
            logger.debug("NIOChannelController", "shareSecretKey: NO PUBLIC KEY FOR DEVICE - ENCRYPTION REQUIRED");
            if (peerConnectionListener != null) {
                peerConnectionListener.onPeerDisconnected(peerDevice,socketChannel);
            }
            return;
        }

        logger.warn("NIOChannelController", "shareSecretKey: this device "+thisDeviceId+" with peer device "+
                peerDevice.getUuid()+" on "+socketChannel);

        try {
            byte[] publicKeyBytes = peerDevice.getPublicKey();
            CipherManager mgr = CipherManager.getInstance();
            mgr.setPublicKeyBytes(publicKeyBytes);
            ByteBuffer encrypted =
                    mgr.createHandshake(thisDeviceId);

            byte[] handshake = new byte[encrypted.remaining()];
            encrypted.get(handshake);
            KeyExchanger keyExchanger = new KeyExchanger(this, peerDevice);
            keyExchanger.connected = true;
            Thread t = new Thread(keyExchanger);
            t.setName("KEY EXCHANGER");
            t.start();
            logger.warn("NIOChannelController", "shareSecretKey: start keyExchanger");
            keyExchanger.enqueue(socketChannel, handshake, 2);
            logger.warn("NIOChannelController", "shareSecretKey: keyExchanger processing data?");
            setChannelHandler(socketChannel, keyExchanger, 1);

        } catch (ProtocolException2 protocolException) {
            logger.debug("NIOChannelController", "shareSecretKey: PROBLEM " + protocolException.toString());
            if (peerConnectionListener != null) {
                peerConnectionListener.onPeerDisconnected(peerDevice,socketChannel);
            }
        }

    }


    /**
     * Maps the protocol number to a handler: 1 key exchange, 2 message, 3 file. Any other value is
     * only logged.
     */
    public void dispatchMessage(int protocol, byte[] m, SocketChannel socketChannel) throws IOException {
        switch (protocol) {
            case 1:
                onKeyExchange(socketChannel, m);
                break;
            case 2:
                onMessage(socketChannel, m);
                break;
            case 3:
                onFile(socketChannel, m);
                break;
            default:
                logger.debug("NIOChannelController", "UNKNOWN MESSAGE TYPE");
                break;
        }
    }

    /**
     * With no exchanger in slot 1, this side did not start the exchange, so the bytes go to a new
     * KeyExchanger with no peer, tag 1, which is not stored in slot 1 here. With one in slot 1,
     * the bytes are its peer's reply, and the result of confirmKeyExchange decides between
     * connected and disconnected.
     */
    private void onKeyExchange(SocketChannel socketChannel, byte[] m) {
        KeyExchanger keyExchanger = getKeyExchanger(socketChannel);
        if (keyExchanger == null) {
           logger.debug("NIOChannelController", "handleKeyExchangeMessage: socketChannel=" + socketChannel
                   + ", mPeerConnectionListener=" + peerConnectionListener);

           // Time to exchange keys between peers
           // This message came from the receiving side ...
           // reply with this client's public key
           keyExchanger = new KeyExchanger(this, null);
           Thread t = new Thread(keyExchanger);
           t.setName("KEY EXCHANGER");
           t.start();
           keyExchanger.enqueue(socketChannel, m, 1);

           peerConnectionListener.onPeerConnected(null, socketChannel);
       } else {

           // We sent the first message ... they reply with their public key
           JioPeerDevice peerDevice = keyExchanger.getPeer();
           boolean confirmed = keyExchanger.confirmKeyExchange(socketChannel, m);
           logger.debug("NIOChannelController", "handleKeyExchangeMessage: confirmed? " + confirmed + ", peerDevice=" + peerDevice
                   + ", socketChannel=" + socketChannel);
           if (confirmed) {
               peerConnectionListener.onPeerConnected(peerDevice, socketChannel);

               // And we are done with this
               keyExchanger.stop();
           } else {
               peerConnectionListener.onPeerDisconnected(peerDevice, socketChannel);
           }
       }
    }
    /**
     * Incoming messages go with tag 1 to the same per-channel MessageDispatcher that sendJson uses
     * for outgoing ones with tag 2.
     */
    private void onMessage(SocketChannel socketChannel, byte[] m) {
        MessageDispatcher messageSender = getMessageSender(socketChannel);
        messageSender.enqueue(socketChannel, m, 1);
    }

    /**
     * Incoming file bytes go with tag 1 to the channel's FileReceiver, which is created on first
     * use.
     */
    private void onFile(SocketChannel socketChannel, byte[] m) {
        FileReceiver fileReceiver = getFileReceiver(socketChannel);
        fileReceiver.enqueue(socketChannel, m, 1);
    }

}
