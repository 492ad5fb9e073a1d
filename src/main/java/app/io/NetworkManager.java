/*
 * Frames outgoing packets and decodes incoming ones for a game protocol that a background worker
 * carries over a socket or HTTP. Outgoing packets are built in sendBuffer between beginPacket and
 * endPacket. flushPacket then moves the whole batch into outputBuffer and clears sendReady, and
 * getOutputBuffer hands that buffer out only until enableSending sets the flag again. Incoming
 * bytes go into the buffer that getReceiveBuffer returns, and startReceiving marks them ready. A
 * later processReceived call decodes every complete packet by category and type, calls the
 * matching screen, map or chat update, and then releases the buffer. The volatile flags sendReady,
 * receiving and closed decide which buffer each getter may return at any moment.
 */
package app.io;

import app.LoginScreen;
import app.assoc.AssociationScreen;
import app.battle.BattleScreen;
import app.battle.BattleStateMachine;
import app.catalog.MessageScreen;
import app.menu.GameScreen;
import app.menu.PagedListScreen;
import app.menu.PagedSelectScreen;
import app.screen.PartyScreen;
import app.screen.PetListScreen;
import app.screen.StorageScreen;
import app.screen2.BusStopScreen;
import app.screen2.CharacterScreen;
import app.screen2.ClanScreen;
import app.screen2.TradeScreen;
import app.screen2.MainMenuScreen;
import app.screen2.TaskScreen;
import app.screens.ChoiceMenu;
import app.screens.InputForm;
import app.screens.MonthRecordScreen;
import app.screens.WeekRecordScreen;
import app.shop.BuyScreen;
import app.shop.CollectionScreen;
import app.shop.CraftScreen;
import app.shop.InventoryScreen;
import app.shop.ShopScreen;
import app.shop.CarShopScreen;
import app.shop.OwnShopScreen;
import app.ui.FriendList;
import account.UpdateHandler;
import core.Avatar;
import core.ColoredText;
import core.Hero;
import core.LabelItem;
import core.MainCanvas;
import core.MapView;
import core.Reward;
import core.Slot;
import core.StageHeader;
import core.TextLayout;

public class NetworkManager {

    /**
     * Read by connect: 0 starts a SocketThread and 1, the default, starts an HttpThread. Any other
     * value starts no worker, yet the connection is still marked open.
     */
    public static int connectionType = 1;
    /**
     * Fixed at 10240 bytes; writeByte and the other write methods used here never grow the array.
     */
    private static PacketBuffer sendBuffer = new PacketBuffer(10240);
    /**
     * Holds bytes from the worker until processReceived decodes them; a trailing partial packet
     * stays here between calls.
     */
    private static PacketBuffer receiveBuffer = new PacketBuffer(20240);
    /**
     * Holds one flushed batch of outgoing bytes while sendReady is false.
     */
    private static PacketBuffer outputBuffer = new PacketBuffer(10240);
    /**
     * The running transport, stopped and replaced by connect and stopped by disconnect.
     */
    private static StoppableRunnable worker;
    /**
     * True when outputBuffer may be refilled; flushPacket sets it false and enableSending sets it
     * back to true.
     */
    private static volatile boolean sendReady = true;
    /**
     * Set by startReceiving; while true, getReceiveBuffer returns null and processReceived does
     * its work, clearing the flag when done.
     */
    private static volatile boolean receiving = false;
    /**
     * Starts true, so beginPacket before any connect reports a fatal error; both buffer getters
     * return null while it is set.
     */
    private static volatile boolean closed = true;
    /**
     * Running traffic total: each decoded packet adds its payload plus the 5-byte header, and
     * endPacket adds the send buffer's whole write position.
     */
    public static int bytesCounted = 0;
    /**
     * Offset of the 2-byte length slot reserved by the latest beginPacket and filled by endPacket,
     * so only one packet can be open at a time.
     */
    private static int lengthOffset;


    public NetworkManager() { }


    /**
     * Stops any old worker and resets all buffers and flags before the new thread starts, so the
     * new session never sees bytes or state from the previous one.
     */
    public static void connect(String address) {
        if(worker != null) {
            worker.stop();
            worker = null;
        }

        closed = false;
        sendBuffer.clear();
        receiveBuffer.clear();
        outputBuffer.clear();
        receiving = false;
        sendReady = true;
        // Only types 0 and 1 start a worker thread.
        if(connectionType == 0) {
            worker = new SocketThread(address);
            (new Thread(worker)).start();
        } else if(connectionType == 1) {
            worker = new HttpThread(address);
            (new Thread(worker)).start();
        }

    }


    /**
     * Does nothing unless startReceiving was called since the last run. Each packet is a 5-byte
     * header, then the payload that the handler reads field by field. The header holds the marker
     * byte 127, a category, a type and a big-endian signed 16-bit payload length.
     */
    public static void processReceived() {
        if(receiving) {
            PacketBuffer buf = receiveBuffer;
            // handles every complete packet currently in the buffer
            while(true) {
                // Fewer than 5 bytes cannot hold a header, so the loop ends and the tail is
                // compacted.
                if(buf.remaining() >= 5) {
                    // The mark lets an incomplete packet be re-read from its header on a later
                    // call.
                    buf.mark();
                    byte magic = buf.readByte();
                    byte category = buf.readByte();
                    byte type = buf.readByte();
                    short length = buf.readShort();
                    // A header outside these bounds means the stream is out of step; the whole
                    // buffer is discarded rather than searched for the next marker.
                    if(magic == 127 && category >= 0 && category <= 126 && length >= -1 && length <= 10000) {
                        // Length -1 is a close signal: the login connect type and the map are
                        // reset, a notice is queued, and decoding stops without compacting.
                        if(length == -1) {
                            LoginScreen.initConnectType();
                            MapView.reset();
                            MessageScreen.enqueue(new ColoredText(16777215, "Сетевое соединение было закрыто"));
                            break;
                        }

                        // Only a packet whose whole payload has arrived is dispatched. For
                        // example, with 12 bytes buffered and length 10, only 7 payload bytes
                        // follow the header, so the header is rewound.
                        if(length <= buf.remaining()) {
                            // Payload plus the 5 header bytes; length 10 adds 15.
                            bytesCounted += length + 5;
                            byte index;
                            Hero member;
                            ColoredText text;
                            int id;
                            Slot slot;
                            short number;
                            // Each handler must read exactly its payload to keep the stream
                            // aligned; only an unknown category skips by the header length.
                            switch(category) {
                                case 0:
                                    switch(type) {
                                        case 0:
                                            id = buf.readInt();
                                            // The step count is read unsigned, so a byte of 0xFF
                                            // means 255 two-byte steps.
                                            int steps = buf.readByte() & 255;

                                            Avatar avatar;
                                            if((avatar = MapView.getAvatar(id)) != null) {
                                                for(int i = 0; i < steps; ++i) {
                                                    avatar.enqueueMove(buf.readByte(), buf.readByte());
                                                }
                                            } else {
                                                // Skips two bytes per step when the avatar is not on
                                                // the map, e.g. 3 steps skip 6 bytes, keeping the
                                                // stream aligned.
                                                buf.skip(steps << 1);
                                            }
                                            break;
                                        case 1:
                                            MapView.addAvatar(new Avatar(buf));
                                            break;
                                        case 2:
                                            MapView.addObject(new LabelItem(buf));
                                            break;
                                        case 3:
                                            MapView.removeAvatar(buf.readInt());
                                            break;
                                        case 4:
                                            MapView.removeObject(buf.readInt());
                                            break;
                                        case 5:
                                            // All four flag bytes are read even when the avatar is
                                            // unknown; they are applied only to a known avatar.
                                            id = buf.readInt();
                                            byte flag1 = buf.readByte();
                                            byte flag2 = buf.readByte();
                                            byte flag3 = buf.readByte();
                                            byte flag4 = buf.readByte();
                                            if((avatar = MapView.getAvatar(id)) != null) {
                                                avatar.setFlags(flag1, flag2, flag3, flag4);
                                            }
                                            break;
                                        case 6:
                                            // Java evaluates the arguments left to right, so the
                                            // map name is read first, then the four bytes in
                                            // argument order.
                                            GameScreen.openMap(buf.readMessage(), buf.readByte(), buf.readByte(), buf.readByte(), buf.readByte());
                                            break;
                                        case 7:
                                            PetListScreen.load(buf);
                                            break;
                                        case 8:
                                            // The region count is an unsigned byte, and each
                                            // region carries a name and exactly eight signed
                                            // bytes. The variables id and number are reused here
                                            // as loop index and count.
                                            ColoredText[] regionNames = new ColoredText[(number = (short)(buf.readByte() & 255))];
                                            int[][] regionData = new int[number][];

                                            for(id = 0; id < regionData.length; ++id) {
                                                regionNames[id] = buf.readMessage();
                                                regionData[id] = new int[8];

                                                for(byte k = 0; k < regionData[id].length; ++k) {
                                                    regionData[id][k] = buf.readByte();
                                                }
                                            }

                                            MapView.setRegions(regionNames, regionData);
                                            break;
                                        case 9:
                                            PagedListScreen listScreen;
                                            // The list is attached and activated only when it
                                            // resolves a target screen; otherwise it is dropped.
                                            if((listScreen = new PagedListScreen(buf)).getTarget() != null) {
                                                listScreen.getTarget().addChild(listScreen);
                                                listScreen.onActivate();
                                            }
                                    }
                                    break;
                                case 1:
                                    switch(type) {
                                        case 0:
                                            MessageScreen.enqueue(buf.readMessage());
                                            break;
                                        case 1:
                                            Reward reward = new Reward(buf);
                                            // The text is wrapped at width 200, and that one
                                            // layout is used by both the world chat log and the
                                            // popup.
                                            TextLayout layout = new TextLayout(buf.readMessage(), 200);
                                            CharacterScreen.worldChat.addEntry(reward, layout);
                                            GameScreen.addPopup(reward.name, layout);
                                            break;
                                        case 2:
                                            id = buf.readInt();
                                            text = buf.readMessage();
                                            Avatar speaker;
                                            TextLayout bubble = new TextLayout(text, 200);
                                            // Chat from an avatar not on the map is dropped after
                                            // being read.
                                            if((speaker = MapView.getAvatar(id)) != null) {
                                                // When the player's clan role is 1 or 2, the bubble
                                                // is offered to ClanScreen.dispatchToMember first.
                                                // The speaker shows it only for other roles or when
                                                // that call returns false. The local chat log
                                                // records it in every case.
                                                if(CharacterScreen.getAvatar().getClanRole() != 1
                                                        && CharacterScreen.getAvatar().getClanRole() != 2
                                                        || !ClanScreen.dispatchToMember(id, bubble)) {
                                                    speaker.showBubble(bubble);
                                                }

                                                CharacterScreen.localChat.addEntry(speaker.getInfo(), bubble);
                                            }
                                            break;
                                        case 3:
                                            reward = new Reward(buf);
                                            text = buf.readMessage();
                                            CharacterScreen.inbox.addMessage(reward, text);
                                            break;
                                        case 4:
                                            FriendList.addFriend(new Reward(buf));
                                            break;
                                        case 5:
                                            FriendList.setOnline(buf.readInt());
                                            break;
                                        case 6:
                                            FriendList.setOffline(buf.readInt());
                                            break;
                                        case 7:
                                            text = buf.readMessage();
                                            // The sender is built from fixed values with the name
                                            // GM, and the chat is reset after queuing.
                                            CharacterScreen.gmChat.queueEntry(new Reward(-1, new ColoredText("GM"), -1, -1), text);
                                            CharacterScreen.gmChat.reset();
                                            break;
                                        case 8:
                                            Reward assocReward = new Reward(buf);
                                            TextLayout assocLayout = new TextLayout(buf.readMessage(), 200);
                                            CharacterScreen.associationChat.addEntry(assocReward, assocLayout);
                                            // The popup keeps the sender's colour and appends an
                                            // association tag to the name.
                                            GameScreen.addPopup(new ColoredText(assocReward.name.getColor(), (new StringBuffer()).append(assocReward.name.toString()).append("<Ассоциация>").toString()), assocLayout);
                                    }
                                    break;
                                case 2:
                                    switch(type) {
                                        case 0:
                                            index = buf.readByte();
                                            id = buf.readInt();
                                            CharacterScreen.setField(index, id);
                                            break;
                                        case 1:
                                            BusStopScreen.updateField(buf.readByte(), buf.readByte());
                                            break;
                                        case 2:
                                            index = buf.readByte();
                                            PartyScreen.updateMember(index, buf);
                                            break;
                                        case 3:
                                            slot = new Slot(buf);
                                            InventoryScreen.addItem(slot);
                                            break;
                                        case 4:
                                            index = buf.readByte();
                                            byte slotValue = buf.readByte();
                                            InventoryScreen.updateSlot(index, slotValue);
                                            break;
                                        case 5:
                                            member = new Hero(buf);
                                            PartyScreen.addMember(member);
                                            break;
                                        case 6:
                                            byte removedIndex = buf.readByte();
                                            PartyScreen.removeMember(removedIndex);
                                            break;
                                        case 7:
                                            byte targetIndex = buf.readByte();
                                            Slot newSlot = new Slot(buf);
                                            PartyScreen.updateMember(targetIndex, newSlot);
                                            break;
                                        case 8:
                                            index = buf.readByte();
                                            PartyScreen.updateMemberInfo(index, new StageHeader(buf));
                                            break;
                                        case 9:
                                            // A signed short task number is followed by two
                                            // messages.
                                            number = buf.readShort();
                                            text = buf.readMessage();
                                            ColoredText description = buf.readMessage();
                                            TaskScreen.addTask(number, text, description);
                                            break;
                                        case 10:
                                            index = buf.readByte();
                                            TaskScreen.removeTask(index);
                                            break;
                                        case 11:
                                            CharacterScreen.load(buf);
                                            GameScreen.setPlayer(CharacterScreen.getAvatar());
                                            break;
                                        case 12:
                                            // The member index comes before the item index; that
                                            // item of the member is set to null.
                                            byte memberIndex = buf.readByte();
                                            index = buf.readByte();
                                            member = PartyScreen.getMember(memberIndex);
                                            member.setItem(index, null);
                                            break;
                                        case 13:
                                            // 1 opens the main menu; any other value closes it.
                                            if(buf.readByte() == 1) {
                                                MainMenuScreen.open();
                                            } else {
                                                MainMenuScreen.close();
                                            }
                                            break;
                                        case 14:
                                            CharacterScreen.loadHouses(buf);
                                            break;
                                        case 15:
                                            index = buf.readByte();
                                            byte lockState = buf.readByte();
                                            // Ignored when no member sits at that index.
                                            if((member = PartyScreen.getMember(index)) != null) {
                                                member.setLocked(lockState);
                                            }
                                            break;
                                        case 16:
                                            index = buf.readByte();
                                            byte itemState = buf.readByte();
                                            // Ignored when no item sits at that index.
                                            if((slot = InventoryScreen.getItem(index)) != null) {
                                                slot.setState(itemState);
                                            }
                                            break;
                                        case 17:
                                            CharacterScreen.setBlocked(buf.readByte());
                                    }
                                    break;
                                case 3:
                                    switch(type) {
                                        // Type 0 opens a PagedSelectScreen and falls through to
                                        // the shared break; type 1 and unknown types read nothing.
                                        case 0:
                                            (new PagedSelectScreen(buf)).onActivate();
                                        case 1:
                                        default:
                                            break;
                                        case 2:
                                            ShopScreen.load(buf);
                                            break;
                                        case 3:
                                            CraftScreen.open();
                                            break;
                                        case 4:
                                            CollectionScreen.load(buf);
                                            break;
                                        case 5:
                                            StorageScreen.load(buf);
                                            break;
                                        case 6:
                                            CarShopScreen.loadPrice(buf);
                                            break;
                                        case 7:
                                            OwnShopScreen.load(buf);
                                            break;
                                        case 8:
                                            BuyScreen.load(buf);
                                            break;
                                        case 9:
                                            OwnShopScreen.openShop(buf);
                                    }
                                    break;
                                case 4:
                                    switch(type) {
                                        case 0:
                                            text = buf.readMessage();
                                            TradeScreen.open(text);
                                            break;
                                        case 1:
                                            TradeScreen.load(buf);
                                            break;
                                        case 2:
                                            TradeScreen.close();
                                    }
                                    break;
                                case 5:
                                    int i;
                                    switch(type) {
                                        case 0:
                                            // The member count is a signed byte, so a value of 128
                                            // or more reads as negative and adds no members.
                                            index = buf.readByte();

                                            for(i = 0; i < index; ++i) {
                                                ClanScreen.addMember(new Reward(buf));
                                            }
                                            break;
                                        case 1:
                                            ClanScreen.addMember(new Reward(buf));
                                            break;
                                        case 2:
                                            i = buf.readInt();
                                            ClanScreen.removeMember(i);
                                            break;
                                        case 3:
                                            ClanScreen.addApplicant(new Reward(buf));
                                    }
                                    break;
                                case 6:
                                    switch(type) {
                                        case 0:
                                            BattleScreen.loadBattle(buf);
                                            break;
                                        case 1:
                                            // The battle handler receives the payload length so it
                                            // can read the rest itself.
                                            BattleStateMachine.submit(buf, length);
                                    }
                                    break;
                                case 7:
                                    switch(type) {
                                        case 0:
                                            AssociationScreen.loadEntries(buf);
                                            break;
                                        case 1:
                                            AssociationScreen.showPayment();
                                            break;
                                        case 2:
                                            AssociationScreen.loadItems(buf);
                                            break;
                                        case 3:
                                            AssociationScreen.loadAnnouncement(buf);
                                            break;
                                        case 4:
                                            AssociationScreen.showNameForm();
                                            break;
                                        case 5:
                                            AssociationScreen.showAnnounceForm();
                                            break;
                                        case 6:
                                            AssociationScreen.loadAssociations(buf);
                                    }
                                    break;
                                case 126:
                                    switch(type) {
                                        case 0:
                                            UpdateHandler.readCharacterList(buf);
                                            break;
                                        case 1:
                                            // Same teardown as the close signal, with a different
                                            // notice.
                                            LoginScreen.initConnectType();
                                            MapView.reset();
                                            MessageScreen.enqueue(new ColoredText(16777215, "Ваша роль заключ. друг. игроками вошла"));
                                            break;
                                        case 2:
                                            // The server list is loaded into the login screen if
                                            // it is current. If the login screen is the current
                                            // screen's parent, restoreParent brings it back first.
                                            // The connection is closed afterwards either way.
                                            if(MainCanvas.getCurrentScreen() instanceof LoginScreen) {
                                                ((LoginScreen)MainCanvas.getCurrentScreen()).loadServerList(buf);
                                            } else if(MainCanvas.getCurrentScreen().getParent() instanceof LoginScreen) {
                                                MainCanvas.getCurrentScreen().restoreParent();
                                                ((LoginScreen)MainCanvas.getCurrentScreen()).loadServerList(buf);
                                            }

                                            disconnect();
                                            break;
                                        case 3:
                                            UpdateHandler.showUpdatePrompt(buf);
                                            break;
                                        case 4:
                                            (new MonthRecordScreen(buf)).activate();
                                            break;
                                        case 5:
                                            InputForm.show(buf);
                                            break;
                                        case 6:
                                            ChoiceMenu.open(buf);
                                            break;
                                        case 7:
                                            (new WeekRecordScreen(buf)).activate();
                                    }
                                    break;
                                default:
                                    // Unknown categories skip their payload by length so later
                                    // packets still parse.
                                    buf.skip(length);
                            }
                            // Goes back for the next header.
                            continue;
                        } else {
                            // Rewinds to the header so the packet is parsed whole once more bytes
                            // arrive; the loop then ends.
                            buf.reset();
                        }
                    } else {
                        // Everything buffered is dropped, including valid packets after the bad
                        // header.
                        buf.clear();
                        break;
                    }
                }

                // Moves the unread tail to offset 0 so new bytes are appended after it.
                buf.compact();
                break;
            }

            // Lets getReceiveBuffer hand the buffer out again.
            receiving = false;
        }
    }


    /**
     * Returns outputBuffer only between flushPacket and enableSending while the connection is
     * open, otherwise null; callers must check for null.
     */
    public static PacketBuffer getOutputBuffer() {
        return !sendReady && !closed?outputBuffer:null;
    }


    /**
     * Returns receiveBuffer only while the connection is open and no data is waiting for
     * processReceived, otherwise null.
     */
    public static PacketBuffer getReceiveBuffer() {
        return !receiving && !closed?receiveBuffer:null;
    }


    /**
     * Marks received data ready for processReceived and keeps the buffer from getReceiveBuffer
     * until processReceived has run.
     */
    public static void startReceiving() {
        receiving = true;
    }


    /**
     * Lets flushPacket refill outputBuffer.
     */
    public static void enableSending() {
        sendReady = true;
    }


    public static boolean isSendReady() {
        return sendReady;
    }


    /**
     * Writes the marker, the category and the low byte of type, then reserves two bytes for the
     * length. The payload is written into the returned buffer, and endPacket must follow. When the
     * connection is closed, a fatal error is shown and sendBuffer is returned without a header.
     */
    public static PacketBuffer beginPacket(byte category, int type) {
        if(closed) {
            MainCanvas.showFatalError("Сетевое соединение было закрыто");
            return sendBuffer;
        } else {
            sendBuffer.writeByte((byte)127);
            sendBuffer.writeByte(category);
            sendBuffer.writeByte((byte)type);
            lengthOffset = sendBuffer.getWritePos();
            // Steps over the length slot without writing it; endPacket fills it.
            sendBuffer.setWritePos(lengthOffset + 2);
            return sendBuffer;
        }
    }


    public static void endPacket() {
        int end;
        bytesCounted += end = sendBuffer.getWritePos();
        // The payload length is everything written after the slot: a slot at 3 and an end at 9
        // give 9 - 3 - 2 = 4.
        sendBuffer.writeShortAt(lengthOffset, (short)(end - lengthOffset - 2));
    }


    /**
     * Moves all pending send bytes into outputBuffer in one batch. Nothing moves while nothing is
     * pending or while sendReady is false, and packets keep collecting in sendBuffer meanwhile.
     */
    public static void flushPacket() {
        if(sendBuffer.remaining() > 0 && sendReady) {
            outputBuffer.clear();
            outputBuffer.writeFrom(sendBuffer, sendBuffer.remaining());
            sendBuffer.clear();
            sendReady = false;
        }
    }


    /**
     * Marks the connection closed; the worker is stopped and the buffers cleared only if a worker
     * exists.
     */
    public static void disconnect() {
        closed = true;
        if(worker != null) {
            worker.stop();
            worker = null;
            sendBuffer.clear();
            outputBuffer.clear();
            receiveBuffer.clear();
        }

    }
}
