/*
 * Defines the fixed binary format of a host and guest channel as Java Foreign Function and Memory
 * struct layouts, each paired with hand-written byte sizes and field offsets. Small float records
 * (Vec3, Quat, Transform, Mat4) nest into value records, the slot types put a long seq ahead of
 * each value, and the Channel layout strings a header, those slots, a layer-buffer array and two
 * message rings into one 528288-byte block. Each ring slot is a 16-byte message header followed by
 * a 240-byte payload area, and the classes that declare KIND each carry a distinct number.
 * Separate layouts describe a discovery table of guest entries and a bulk-stream header, while the
 * small int groups name codes and bit flags for int fields.
 */
package fusion.protocol;

import java.lang.foreign.MemoryLayout;
import java.lang.foreign.StructLayout;
import java.lang.foreign.ValueLayout;

/**
 * Pure constant holder: every member is static, and this class and each nested class have only a
 * private no-argument constructor, so none of them can be instantiated from outside. The literal
 * sizes and offsets below are what the MagicNumber suppression covers.
 */
@SuppressWarnings({"unused", "MagicNumber"})
public final class FusionProtocol {

    private FusionProtocol() { }

    // Matches the int protocol_version field at offset 4 of both ChannelHeader and
    // DiscoveryHeader. The layouts only reserve that field, so comparing it against this constant
    // is up to the code that reads those headers.
    public static final int PROTOCOL_VERSION = 1;
    // Paired with the long layout_hash field at offset 8 of ChannelHeader and DiscoveryHeader.
    // Nothing in this class computes it from the layouts, so when any layout below changes, this
    // literal does not change with it.
    public static final long LAYOUT_HASH = 7040702028524926494L;

    // Matches the 64-byte arrays used for names and identifiers, such as LayerDesc name_base, the
    // game_id and channel_name fields and the kind, item, action and name fields of the messages.
    // Those arrays are declared with the literal 64 rather than with this constant.
    public static final int NAME_LEN = 64;
    // Fixes the Pose bone array at 64 Transform entries, 64 × 40 = 2560 bytes, however many bones
    // are in use. Changing it changes the real layout, but Pose.BYTE_SIZE, PoseSlot.BYTE_SIZE and
    // the Channel offsets after OFFSET_POSE are literals and must be updated by hand.
    public static final int MAX_BONES = 64;
    // LayersSlot holds exactly four LayerDesc entries, written there as the literal 4, which
    // equals this value.
    public static final int MAX_LAYERS = 4;
    public static final int LAYER_BUFFERS = 3;
    // Numerically equal to MAX_LAYERS × LAYER_BUFFERS = 4 × 3 = 12, and it sizes the Channel
    // layer_buffers array of 12 LayerBuffer records, 12 × 40 = 480 bytes.
    public static final int LAYER_BUFFER_SLOTS = 12;
    // Number of 256-byte RingSlot entries in each Ring, giving 1024 × 256 = 262144 bytes of slots
    // after the 16-byte RingHeader. RingHeader also has its own capacity int, which the layout
    // does not tie to this constant.
    public static final int RING_CAPACITY = 1024;
    // Payload bytes per RingSlot; with the 16-byte MsgHeader in front, each slot is 16 + 240 = 256
    // bytes. The largest fixed payload here, EntityInfo at 216 bytes, fits in one slot, and
    // MsgHeader's total_len and chunk_len fields with the FIRST and LAST flags leave room for
    // content that spans several slots.
    public static final int MSG_PAYLOAD = 240;
    // Sizes the Discovery entries array: 32 × 144 = 4608 bytes after the 32-byte header, 4640 in
    // total.
    public static final int MAX_GUESTS = 32;

    // Little-endian ASCII tag "FUSN".
    public static final int CHANNEL_MAGIC = 1314084166;
    // Little-endian ASCII tag "FDSC".
    public static final int DISCOVERY_MAGIC = 1129530438;
    // Little-endian ASCII tag "FBLK".
    public static final int BULK_MAGIC = 1263288902;

    // Five consecutive codes 0 to 4 rather than bit flags, so an int holding one of them stands
    // for a single state. ChannelHeader reserves separate host_state and guest_state ints of that
    // width.
    public static final class PeerState {
        private PeerState() { }
        public static final int STARTING = 0;
        public static final int RUNNING = 1;
        public static final int SLEEPING = 2;
        public static final int SAFE_MODE = 3;
        public static final int EXITING = 4;
    }

    // Codes 0 to 2 for an entry state int. EMPTY is 0, so a zero-filled discovery table reads as
    // all entries EMPTY.
    public static final class DiscoveryState {
        private DiscoveryState() { }
        public static final int EMPTY = 0;
        public static final int WAITING = 1;
        public static final int CLAIMED = 2;
    }

    // Codes 0 to 3 for a buffer state int; as with DiscoveryState, FREE being 0 means a
    // zero-filled LayerBuffer record reads as FREE.
    public static final class BufferState {
        private BufferState() { }
        public static final int FREE = 0;
        public static final int WRITING = 1;
        public static final int READY = 2;
        public static final int HOST = 3;
    }

    // Codes 0 to 3, plain values rather than bits, so one layer carries exactly one kind in the
    // LayerDesc kind int.
    public static final class LayerKind {
        private LayerKind() { }
        public static final int WORLD = 0;
        public static final int SUBJECT = 1;
        public static final int HAND = 2;
        public static final int GUI = 3;
    }

    // Eight consecutive indices 0 to 7, unlike the power-of-two flag sets, while
    // InputState.buttons is a 64-bit long. These constants alone do not state how an index maps
    // onto that field.
    public static final class InputButton {
        private InputButton() { }
        public static final int JUMP = 0;
        public static final int CROUCH = 1;
        public static final int SPRINT = 2;
        public static final int ATTACK = 3;
        public static final int USE = 4;
        public static final int AIM = 5;
        public static final int RELOAD = 6;
        public static final int INTERACT = 7;
    }

    // Separate bits 1 and 2, so both can be set at once (1 | 2 = 3) and each is tested with a
    // bitwise AND.
    public static final class MsgFlags {
        private MsgFlags() { }
        public static final int FIRST = 1;
        public static final int LAST = 2;
    }

    // Bits 1 and 2; a flags value of 3 has both set. InputState keeps its flags int at offset 40.
    public static final class InputFlags {
        private InputFlags() { }
        public static final int POSSESSED = 1;
        public static final int LOOK = 2;
    }

    // Bits 1 and 2, sized for a 4-byte flags int such as the one at LayerDesc offset 44.
    public static final class LayerFlags {
        private LayerFlags() { }
        public static final int CPU = 1;
        public static final int BOTTOM_UP = 2;
    }

    // Eight single-bit values 1 through 128, so any mix fits in the low byte of an int; for
    // example ON_GROUND | CROUCHING | SPRINTING = 2 + 16 + 32 = 50.
    public static final class ViewFlags {
        private ViewFlags() { }
        public static final int IN_WORLD = 1;
        public static final int ON_GROUND = 2;
        public static final int SCREEN_OPEN = 4;
        public static final int DEAD = 8;
        public static final int CROUCHING = 16;
        public static final int SPRINTING = 32;
        public static final int SWIMMING = 64;
        public static final int FLYING = 128;
    }

    // Codes start at 1, so 0 matches none of them. RawInput has its own int named kind at offset
    // 0, separate from the message-level KIND 520.
    public static final class RawInputKind {
        private RawInputKind() { }
        public static final int KEY = 1;
        public static final int MOUSE_BUTTON = 2;
        public static final int SCROLL = 3;
        public static final int CURSOR = 4;
        public static final int TEXT = 5;
        public static final int RELEASE_ALL = 6;
    }

    // A single bit, 1, tested with a bitwise AND on an int flags field.
    public static final class MeshFlags {
        private MeshFlags() { }
        public static final int TRANSLUCENT = 1;
    }

    // Two exclusive codes, WORLD 0 and POSE 1, rather than bits; MeshPart has an attach int of
    // that width at offset 32.
    public static final class MeshAttach {
        private MeshAttach() { }
        public static final int WORLD = 0;
        public static final int POSE = 1;
    }

    // Bit 1, sized for the MeshVertex flags int at offset 28.
    public static final class MeshVertexFlags {
        private MeshVertexFlags() { }
        public static final int CUTOUT = 1;
    }

    // Three floats with 4-byte alignment and no padding, 3 × 4 = 12 bytes. Because its alignment
    // is 4, a Vec3 may sit at any multiple of 4, as at View offset 8 or EntityInfo offset 60.
    public static final class Vec3 {
        private Vec3() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_FLOAT.withName("x"),
            ValueLayout.JAVA_FLOAT.withName("y"),
            ValueLayout.JAVA_FLOAT.withName("z")
        ).withName("Vec3");
        /**
         * The BYTE_SIZE and OFFSET_ literals in each nested class restate what LAYOUT computes but
         * are not derived from it. Adding, removing or resizing a field therefore means updating
         * them by hand, along with the sizes and offsets of every enclosing layout.
         */
        public static final long BYTE_SIZE = 12;
        public static final long OFFSET_X = 0;
        public static final long OFFSET_Y = 4;
        public static final long OFFSET_Z = 8;
    }

    // Four floats x, y, z, w in that order, 16 bytes; the layout fixes only their order, not any
    // normalization.
    public static final class Quat {
        private Quat() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_FLOAT.withName("x"),
            ValueLayout.JAVA_FLOAT.withName("y"),
            ValueLayout.JAVA_FLOAT.withName("z"),
            ValueLayout.JAVA_FLOAT.withName("w")
        ).withName("Quat");
        public static final long BYTE_SIZE = 16;
        public static final long OFFSET_X = 0;
        public static final long OFFSET_Y = 4;
        public static final long OFFSET_Z = 8;
        public static final long OFFSET_W = 12;
    }

    // One 16-float array, 64 bytes, under the single name m. The layout gives no row or column
    // order, so that order is fixed only by the code that fills and reads it.
    public static final class Mat4 {
        private Mat4() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_FLOAT).withName("m")
        ).withName("Mat4");
        public static final long BYTE_SIZE = 64;
        public static final long OFFSET_M = 0;
    }

    // Offsets follow member sizes: position 12 bytes at 0, rotation 16 bytes at 12, scale 12 bytes
    // at 28, ending at 40. All members are floats, so the record needs only 4-byte alignment and
    // sits unpadded inside Pose, Spawn, Spawned, Teleport and EntityInfo.
    public static final class Transform {
        private Transform() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            Vec3.LAYOUT.withName("position"),
            Quat.LAYOUT.withName("rotation"),
            Vec3.LAYOUT.withName("scale")
        ).withName("Transform");
        public static final long BYTE_SIZE = 40;
        public static final long OFFSET_POSITION = 0;
        public static final long OFFSET_ROTATION = 12;
        public static final long OFFSET_SCALE = 28;
    }

    // Trace of the offsets: camera_id 8 bytes at 0, view Mat4 64 bytes at 8, camera_to_world 64 at
    // 72, four floats from 136 to 152, then width and height ints at 152 and 156, for 160 bytes.
    // The leading long gives 8-byte alignment, and 160 is a multiple of 8.
    public static final class Camera {
        private Camera() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_LONG.withName("camera_id"),
            Mat4.LAYOUT.withName("view"),
            Mat4.LAYOUT.withName("camera_to_world"),
            ValueLayout.JAVA_FLOAT.withName("fov_y_degrees"),
            ValueLayout.JAVA_FLOAT.withName("aspect"),
            ValueLayout.JAVA_FLOAT.withName("near"),
            ValueLayout.JAVA_FLOAT.withName("far"),
            ValueLayout.JAVA_INT.withName("width"),
            ValueLayout.JAVA_INT.withName("height")
        ).withName("Camera");
        public static final long BYTE_SIZE = 160;
        public static final long OFFSET_CAMERA_ID = 0;
        public static final long OFFSET_VIEW = 8;
        public static final long OFFSET_CAMERA_TO_WORLD = 72;
        public static final long OFFSET_FOV_Y_DEGREES = 136;
        public static final long OFFSET_ASPECT = 140;
        public static final long OFFSET_NEAR = 144;
        public static final long OFFSET_FAR = 148;
        public static final long OFFSET_WIDTH = 152;
        public static final long OFFSET_HEIGHT = 156;
    }

    // A long seq at 0 precedes the 160-byte Camera at 8, 168 bytes in all. The same seq-then-value
    // shape recurs in InputSlot, LayersSlot, PoseSlot and ViewSlot; the layouts fix only where seq
    // sits.
    public static final class CameraSlot {
        private CameraSlot() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_LONG.withName("seq"),
            Camera.LAYOUT.withName("value")
        ).withName("CameraSlot");
        public static final long BYTE_SIZE = 168;
        public static final long OFFSET_SEQ = 0;
        public static final long OFFSET_VALUE = 8;
    }

    // Two longs then six floats fill 8 + 8 + 24 = 40 bytes, so flags lands at 40.
    public static final class InputState {
        private InputState() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_LONG.withName("input_id"),
            ValueLayout.JAVA_LONG.withName("buttons"),
            ValueLayout.JAVA_FLOAT.withName("move_x"),
            ValueLayout.JAVA_FLOAT.withName("move_y"),
            ValueLayout.JAVA_FLOAT.withName("look_x"),
            ValueLayout.JAVA_FLOAT.withName("look_y"),
            ValueLayout.JAVA_FLOAT.withName("yaw"),
            ValueLayout.JAVA_FLOAT.withName("pitch"),
            ValueLayout.JAVA_INT.withName("flags"),
            ValueLayout.JAVA_INT.withName("_pad0")
        ).withName("InputState");
        /**
         * The 48 comes from the trailing _pad0 int at 44. Without it the record would be 44 bytes,
         * not a multiple of its 8-byte alignment, and InputSlot would end at 296 + 52 = 348 in
         * Channel, leaving LayersSlot's leading long at a misaligned offset that structLayout
         * rejects.
         */
        public static final long BYTE_SIZE = 48;
        public static final long OFFSET_INPUT_ID = 0;
        public static final long OFFSET_BUTTONS = 8;
        public static final long OFFSET_MOVE_X = 16;
        public static final long OFFSET_MOVE_Y = 20;
        public static final long OFFSET_LOOK_X = 24;
        public static final long OFFSET_LOOK_Y = 28;
        public static final long OFFSET_YAW = 32;
        public static final long OFFSET_PITCH = 36;
        public static final long OFFSET_FLAGS = 40;
        public static final long OFFSET_PAD0 = 44;
    }

    // seq at 0 and the 48-byte InputState at 8, 56 bytes.
    public static final class InputSlot {
        private InputSlot() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_LONG.withName("seq"),
            InputState.LAYOUT.withName("value")
        ).withName("InputSlot");
        public static final long BYTE_SIZE = 56;
        public static final long OFFSET_SEQ = 0;
        public static final long OFFSET_VALUE = 8;
    }

    // Twelve ints, 48 bytes, then a 64-byte name array at 48, 112 bytes. Every member is an int or
    // byte, so alignment is 4 and no padding is needed; the adapter_luid value is split into low
    // and high ints rather than one long, which keeps that alignment at 4.
    public static final class LayerDesc {
        private LayerDesc() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_INT.withName("active"),
            ValueLayout.JAVA_INT.withName("kind"),
            ValueLayout.JAVA_INT.withName("width"),
            ValueLayout.JAVA_INT.withName("height"),
            ValueLayout.JAVA_INT.withName("color_format"),
            ValueLayout.JAVA_INT.withName("depth_format"),
            ValueLayout.JAVA_INT.withName("buffer_count"),
            ValueLayout.JAVA_INT.withName("sort_order"),
            ValueLayout.JAVA_INT.withName("adapter_luid_low"),
            ValueLayout.JAVA_INT.withName("adapter_luid_high"),
            ValueLayout.JAVA_INT.withName("generation"),
            ValueLayout.JAVA_INT.withName("flags"),
            MemoryLayout.sequenceLayout(64, ValueLayout.JAVA_BYTE).withName("name_base")
        ).withName("LayerDesc");
        public static final long BYTE_SIZE = 112;
        public static final long OFFSET_ACTIVE = 0;
        public static final long OFFSET_KIND = 4;
        public static final long OFFSET_WIDTH = 8;
        public static final long OFFSET_HEIGHT = 12;
        public static final long OFFSET_COLOR_FORMAT = 16;
        public static final long OFFSET_DEPTH_FORMAT = 20;
        public static final long OFFSET_BUFFER_COUNT = 24;
        public static final long OFFSET_SORT_ORDER = 28;
        public static final long OFFSET_ADAPTER_LUID_LOW = 32;
        public static final long OFFSET_ADAPTER_LUID_HIGH = 36;
        public static final long OFFSET_GENERATION = 40;
        public static final long OFFSET_FLAGS = 44;
        public static final long OFFSET_NAME_BASE = 48;
    }

    // seq at 0 and four 112-byte LayerDesc entries from 8, so layer i starts at 8 + 112 × i within
    // the slot; 8 + 448 = 456.
    public static final class LayersSlot {
        private LayersSlot() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_LONG.withName("seq"),
            MemoryLayout.sequenceLayout(4, LayerDesc.LAYOUT).withName("layers")
        ).withName("LayersSlot");
        public static final long BYTE_SIZE = 456;
        public static final long OFFSET_SEQ = 0;
        public static final long OFFSET_LAYERS = 8;
    }

    // state and generation ints share the first 8 bytes, so frame_id and the three longs after it
    // land on 8-byte boundaries at 8, 16, 24 and 32, for 40 bytes. In Channel, record i sits at
    // 808 + 40 × i for i from 0 to 11.
    public static final class LayerBuffer {
        private LayerBuffer() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_INT.withName("state"),
            ValueLayout.JAVA_INT.withName("generation"),
            ValueLayout.JAVA_LONG.withName("frame_id"),
            ValueLayout.JAVA_LONG.withName("fence_value"),
            ValueLayout.JAVA_LONG.withName("camera_id"),
            ValueLayout.JAVA_LONG.withName("host_frame")
        ).withName("LayerBuffer");
        public static final long BYTE_SIZE = 40;
        public static final long OFFSET_STATE = 0;
        public static final long OFFSET_GENERATION = 4;
        public static final long OFFSET_FRAME_ID = 8;
        public static final long OFFSET_FENCE_VALUE = 16;
        public static final long OFFSET_CAMERA_ID = 24;
        public static final long OFFSET_HOST_FRAME = 32;
    }

    // pose_id and entity longs take bytes 0 to 16, the root Transform runs to 56, bone_count sits
    // at 56, then the 64-entry bone array of 2560 bytes starts at 60. Offset 60 is not a multiple
    // of 8, which works because Transform holds only floats.
    public static final class Pose {
        private Pose() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_LONG.withName("pose_id"),
            ValueLayout.JAVA_LONG.withName("entity"),
            Transform.LAYOUT.withName("root"),
            ValueLayout.JAVA_INT.withName("bone_count"),
            MemoryLayout.sequenceLayout(MAX_BONES, Transform.LAYOUT).withName("bones"),
            ValueLayout.JAVA_INT.withName("_pad0")
        ).withName("Pose");
        public static final long BYTE_SIZE = 2624;
        public static final long OFFSET_POSE_ID = 0;
        public static final long OFFSET_ENTITY = 8;
        public static final long OFFSET_ROOT = 16;
        public static final long OFFSET_BONE_COUNT = 56;
        public static final long OFFSET_BONES = 60;
        /**
         * The pad int at 2620 makes the size 2624, a multiple of the 8-byte alignment the leading
         * longs impose. Without it PoseSlot would be 2628 bytes and ViewSlot's seq would start at
         * 3916, not a multiple of 8.
         */
        public static final long OFFSET_PAD0 = 2620;
    }

    // seq at 0 plus the 2624-byte Pose at 8, 2632 bytes; at Channel offset 1288 it ends at 3920,
    // where ViewSlot starts.
    public static final class PoseSlot {
        private PoseSlot() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_LONG.withName("seq"),
            Pose.LAYOUT.withName("value")
        ).withName("PoseSlot");
        public static final long BYTE_SIZE = 2632;
        public static final long OFFSET_SEQ = 0;
        public static final long OFFSET_VALUE = 8;
    }

    // view_id at 0, a 12-byte eye Vec3 at 8, then four 4-byte fields at 20, 24, 28 and 32. The pad
    // at 36 rounds the size up to 40, a multiple of 8.
    public static final class View {
        private View() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_LONG.withName("view_id"),
            Vec3.LAYOUT.withName("eye"),
            ValueLayout.JAVA_FLOAT.withName("fov_y_degrees"),
            ValueLayout.JAVA_INT.withName("camera_mode"),
            ValueLayout.JAVA_FLOAT.withName("camera_distance"),
            ValueLayout.JAVA_INT.withName("flags"),
            ValueLayout.JAVA_INT.withName("_pad0")
        ).withName("View");
        public static final long BYTE_SIZE = 40;
        public static final long OFFSET_VIEW_ID = 0;
        public static final long OFFSET_EYE = 8;
        public static final long OFFSET_FOV_Y_DEGREES = 20;
        public static final long OFFSET_CAMERA_MODE = 24;
        public static final long OFFSET_CAMERA_DISTANCE = 28;
        public static final long OFFSET_FLAGS = 32;
        public static final long OFFSET_PAD0 = 36;
    }

    // seq plus the 40-byte View, 48 bytes, ending at Channel offset 3920 + 48 = 3968, where the
    // first Ring begins.
    public static final class ViewSlot {
        private ViewSlot() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_LONG.withName("seq"),
            View.LAYOUT.withName("value")
        ).withName("ViewSlot");
        public static final long BYTE_SIZE = 48;
        public static final long OFFSET_SEQ = 0;
        public static final long OFFSET_VALUE = 8;
    }

    // Four ints, 16 bytes: kind, flags, total_len and chunk_len. The kind value is the only type
    // tag in a ring slot, so every message class's KIND must stay distinct.
    public static final class MsgHeader {
        private MsgHeader() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_INT.withName("kind"),
            ValueLayout.JAVA_INT.withName("flags"),
            ValueLayout.JAVA_INT.withName("total_len"),
            ValueLayout.JAVA_INT.withName("chunk_len")
        ).withName("MsgHeader");
        public static final long BYTE_SIZE = 16;
        public static final long OFFSET_KIND = 0;
        public static final long OFFSET_FLAGS = 4;
        public static final long OFFSET_TOTAL_LEN = 8;
        public static final long OFFSET_CHUNK_LEN = 12;
    }

    // Header at 0 and payload at 16, 256 bytes. Slot n of a Ring starts at 16 + 256 × n from the
    // Ring's start, so slot 1023 starts at 16 + 261888 = 261904.
    public static final class RingSlot {
        private RingSlot() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            MsgHeader.LAYOUT.withName("header"),
            MemoryLayout.sequenceLayout(MSG_PAYLOAD, ValueLayout.JAVA_BYTE).withName("payload")
        ).withName("RingSlot");
        public static final long BYTE_SIZE = 256;
        public static final long OFFSET_HEADER = 0;
        public static final long OFFSET_PAYLOAD = 16;
    }

    // Four 32-bit ints: write_index, read_index, capacity and dropped. The layout carries no rule
    // for how the indexes relate to capacity or wrap.
    public static final class RingHeader {
        private RingHeader() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_INT.withName("write_index"),
            ValueLayout.JAVA_INT.withName("read_index"),
            ValueLayout.JAVA_INT.withName("capacity"),
            ValueLayout.JAVA_INT.withName("dropped")
        ).withName("RingHeader");
        public static final long BYTE_SIZE = 16;
        public static final long OFFSET_WRITE_INDEX = 0;
        public static final long OFFSET_READ_INDEX = 4;
        public static final long OFFSET_CAPACITY = 8;
        public static final long OFFSET_DROPPED = 12;
    }

    // 16-byte header plus 1024 × 256 = 262144 bytes of slots, 262160 in all. Channel holds two of
    // these, to_guest and then to_host.
    public static final class Ring {
        private Ring() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            RingHeader.LAYOUT.withName("header"),
            MemoryLayout.sequenceLayout(RING_CAPACITY, RingSlot.LAYOUT).withName("slots")
        ).withName("Ring");
        public static final long BYTE_SIZE = 262160;
        public static final long OFFSET_HEADER = 0;
        public static final long OFFSET_SLOTS = 16;
    }

    // A magic int and a pad int come first, so capacity and the three position and counter longs
    // fall at 8, 16, 24 and 32; three reserved longs from 40 fill it to 64. Unlike the ring
    // indexes, write_pos and read_pos are 64-bit.
    public static final class BulkHeader {
        private BulkHeader() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_INT.withName("magic"),
            ValueLayout.JAVA_INT.withName("_pad0"),
            ValueLayout.JAVA_LONG.withName("capacity"),
            ValueLayout.JAVA_LONG.withName("write_pos"),
            ValueLayout.JAVA_LONG.withName("read_pos"),
            ValueLayout.JAVA_LONG.withName("dropped"),
            MemoryLayout.sequenceLayout(3, ValueLayout.JAVA_LONG).withName("_reserved")
        ).withName("BulkHeader");
        public static final long BYTE_SIZE = 64;
        public static final long OFFSET_MAGIC = 0;
        public static final long OFFSET_PAD0 = 4;
        public static final long OFFSET_CAPACITY = 8;
        public static final long OFFSET_WRITE_POS = 16;
        public static final long OFFSET_READ_POS = 24;
        public static final long OFFSET_DROPPED = 32;
        public static final long OFFSET_RESERVED = 40;
    }

    // Only kind and len, 8 bytes; unlike RingSlot, this layout includes no payload array.
    public static final class BulkMsgHeader {
        private BulkMsgHeader() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_INT.withName("kind"),
            ValueLayout.JAVA_INT.withName("len")
        ).withName("BulkMsgHeader");
        public static final long BYTE_SIZE = 8;
        public static final long OFFSET_KIND = 0;
        public static final long OFFSET_LEN = 4;
    }

    // Trace: magic and protocol_version ints at 0 and 4, layout_hash and total_size longs at 8 and
    // 16, host and guest pid ints at 24 and 28, two heartbeat longs at 32 and 40, four state and
    // adapter ints from 48 to 64, then the 64-byte game_id, 128 bytes. Host and guest fields come
    // in side-by-side pairs.
    public static final class ChannelHeader {
        private ChannelHeader() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_INT.withName("magic"),
            ValueLayout.JAVA_INT.withName("protocol_version"),
            ValueLayout.JAVA_LONG.withName("layout_hash"),
            ValueLayout.JAVA_LONG.withName("total_size"),
            ValueLayout.JAVA_INT.withName("host_pid"),
            ValueLayout.JAVA_INT.withName("guest_pid"),
            ValueLayout.JAVA_LONG.withName("host_heartbeat"),
            ValueLayout.JAVA_LONG.withName("guest_heartbeat"),
            ValueLayout.JAVA_INT.withName("host_state"),
            ValueLayout.JAVA_INT.withName("guest_state"),
            ValueLayout.JAVA_INT.withName("adapter_luid_low"),
            ValueLayout.JAVA_INT.withName("adapter_luid_high"),
            MemoryLayout.sequenceLayout(64, ValueLayout.JAVA_BYTE).withName("game_id")
        ).withName("ChannelHeader");
        public static final long BYTE_SIZE = 128;
        public static final long OFFSET_MAGIC = 0;
        public static final long OFFSET_PROTOCOL_VERSION = 4;
        public static final long OFFSET_LAYOUT_HASH = 8;
        public static final long OFFSET_TOTAL_SIZE = 16;
        public static final long OFFSET_HOST_PID = 24;
        public static final long OFFSET_GUEST_PID = 28;
        public static final long OFFSET_HOST_HEARTBEAT = 32;
        public static final long OFFSET_GUEST_HEARTBEAT = 40;
        public static final long OFFSET_HOST_STATE = 48;
        public static final long OFFSET_GUEST_STATE = 52;
        public static final long OFFSET_ADAPTER_LUID_LOW = 56;
        public static final long OFFSET_ADAPTER_LUID_HIGH = 60;
        public static final long OFFSET_GAME_ID = 64;
    }

    // Members with their starts and sizes: header 0 (128), camera 128 (168), input 296 (56),
    // layers 352 (456), layer_buffers 808 (480), pose 1288 (2632), view 3920 (48), to_guest 3968
    // and to_host 266128 (262160 each). Each start is the previous start plus the previous size,
    // and all are multiples of 8, as the long fields inside require.
    public static final class Channel {
        private Channel() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ChannelHeader.LAYOUT.withName("header"),
            CameraSlot.LAYOUT.withName("camera"),
            InputSlot.LAYOUT.withName("input"),
            LayersSlot.LAYOUT.withName("layers"),
            MemoryLayout.sequenceLayout(LAYER_BUFFER_SLOTS, LayerBuffer.LAYOUT).withName("layer_buffers"),
            PoseSlot.LAYOUT.withName("pose"),
            ViewSlot.LAYOUT.withName("view"),
            Ring.LAYOUT.withName("to_guest"),
            Ring.LAYOUT.withName("to_host")
        ).withName("Channel");
        /**
         * 266128 + 262160 = 528288 bytes. A region holding a whole Channel must be at least this
         * large for the last slot of to_host to fit.
         */
        public static final long BYTE_SIZE = 528288;
        public static final long OFFSET_HEADER = 0;
        public static final long OFFSET_CAMERA = 128;
        public static final long OFFSET_INPUT = 296;
        public static final long OFFSET_LAYERS = 352;
        public static final long OFFSET_LAYER_BUFFERS = 808;
        public static final long OFFSET_POSE = 1288;
        public static final long OFFSET_VIEW = 3920;
        public static final long OFFSET_TO_GUEST = 3968;
        public static final long OFFSET_TO_HOST = 266128;
    }

    // magic, version, layout_hash, host_pid, entry_count and host_heartbeat in 32 bytes.
    // entry_count is an int beside a fixed 32-entry array, so the array size does not follow it.
    public static final class DiscoveryHeader {
        private DiscoveryHeader() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_INT.withName("magic"),
            ValueLayout.JAVA_INT.withName("protocol_version"),
            ValueLayout.JAVA_LONG.withName("layout_hash"),
            ValueLayout.JAVA_INT.withName("host_pid"),
            ValueLayout.JAVA_INT.withName("entry_count"),
            ValueLayout.JAVA_LONG.withName("host_heartbeat")
        ).withName("DiscoveryHeader");
        public static final long BYTE_SIZE = 32;
        public static final long OFFSET_MAGIC = 0;
        public static final long OFFSET_PROTOCOL_VERSION = 4;
        public static final long OFFSET_LAYOUT_HASH = 8;
        public static final long OFFSET_HOST_PID = 16;
        public static final long OFFSET_ENTRY_COUNT = 20;
        public static final long OFFSET_HOST_HEARTBEAT = 24;
    }

    // Four ints in 16 bytes, then game_id at 16 and channel_name at 80, each 64 bytes. Entry i of
    // Discovery starts at 32 + 144 × i, so the last one, i = 31, starts at 4496.
    public static final class DiscoveryEntry {
        private DiscoveryEntry() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_INT.withName("state"),
            ValueLayout.JAVA_INT.withName("expected_pid"),
            ValueLayout.JAVA_INT.withName("guest_pid"),
            ValueLayout.JAVA_INT.withName("_pad0"),
            MemoryLayout.sequenceLayout(64, ValueLayout.JAVA_BYTE).withName("game_id"),
            MemoryLayout.sequenceLayout(64, ValueLayout.JAVA_BYTE).withName("channel_name")
        ).withName("DiscoveryEntry");
        public static final long BYTE_SIZE = 144;
        public static final long OFFSET_STATE = 0;
        public static final long OFFSET_EXPECTED_PID = 4;
        public static final long OFFSET_GUEST_PID = 8;
        public static final long OFFSET_PAD0 = 12;
        public static final long OFFSET_GAME_ID = 16;
        public static final long OFFSET_CHANNEL_NAME = 80;
    }

    // A 32-byte header, then 32 entries of 144 bytes: 32 + 4608 = 4640.
    public static final class Discovery {
        private Discovery() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            DiscoveryHeader.LAYOUT.withName("header"),
            MemoryLayout.sequenceLayout(MAX_GUESTS, DiscoveryEntry.LAYOUT).withName("entries")
        ).withName("Discovery");
        public static final long BYTE_SIZE = 4640;
        public static final long OFFSET_HEADER = 0;
        public static final long OFFSET_ENTRIES = 32;
    }

    // Damage and the later classes with a KIND pair a numeric kind with a payload layout; the
    // numbers run 257 to 260 and 511, then 513 to 524, then 769, 770 and 784 to 787, all distinct.
    // Damage itself is 24 bytes: target and source longs, then amount float and damage_type int at
    // 16 and 20.
    public static final class Damage {
        public static final int KIND = 257;
        private Damage() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_LONG.withName("target"),
            ValueLayout.JAVA_LONG.withName("source"),
            ValueLayout.JAVA_FLOAT.withName("amount"),
            ValueLayout.JAVA_INT.withName("damage_type")
        ).withName("Damage");
        public static final long BYTE_SIZE = 24;
        public static final long OFFSET_TARGET = 0;
        public static final long OFFSET_SOURCE = 8;
        public static final long OFFSET_AMOUNT = 16;
        public static final long OFFSET_DAMAGE_TYPE = 20;
    }

    // user and target longs, then a 64-byte item array at 16, 80 bytes.
    public static final class ItemUsed {
        public static final int KIND = 258;
        private ItemUsed() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_LONG.withName("user"),
            ValueLayout.JAVA_LONG.withName("target"),
            MemoryLayout.sequenceLayout(64, ValueLayout.JAVA_BYTE).withName("item")
        ).withName("ItemUsed");
        public static final long BYTE_SIZE = 80;
        public static final long OFFSET_USER = 0;
        public static final long OFFSET_TARGET = 8;
        public static final long OFFSET_ITEM = 16;
    }

    // Same 112-byte shape as Spawn: a long, a Transform at 8 and a 64-byte kind array at 48, with
    // entity here where Spawn has request_id. The kind byte array is separate from the KIND int
    // above.
    public static final class Spawned {
        public static final int KIND = 259;
        private Spawned() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_LONG.withName("entity"),
            Transform.LAYOUT.withName("transform"),
            MemoryLayout.sequenceLayout(64, ValueLayout.JAVA_BYTE).withName("kind")
        ).withName("Spawned");
        public static final long BYTE_SIZE = 112;
        public static final long OFFSET_ENTITY = 0;
        public static final long OFFSET_TRANSFORM = 8;
        public static final long OFFSET_KIND = 48;
    }

    // Two longs, entity and killer, 16 bytes.
    public static final class Died {
        public static final int KIND = 260;
        private Died() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_LONG.withName("entity"),
            ValueLayout.JAVA_LONG.withName("killer")
        ).withName("Died");
        public static final long BYTE_SIZE = 16;
        public static final long OFFSET_ENTITY = 0;
        public static final long OFFSET_KILLER = 8;
    }

    // 64-byte name then 128-byte data, 192 bytes, still within the 240-byte ring payload.
    public static final class Custom {
        public static final int KIND = 511;
        private Custom() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            MemoryLayout.sequenceLayout(64, ValueLayout.JAVA_BYTE).withName("name"),
            MemoryLayout.sequenceLayout(128, ValueLayout.JAVA_BYTE).withName("data")
        ).withName("Custom");
        public static final long BYTE_SIZE = 192;
        public static final long OFFSET_NAME = 0;
        public static final long OFFSET_DATA = 64;
    }

    // A single reserved int, so the payload is 4 bytes even though it carries no named value.
    public static final class Sleep {
        public static final int KIND = 513;
        private Sleep() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_INT.withName("reserved")
        ).withName("Sleep");
        public static final long BYTE_SIZE = 4;
        public static final long OFFSET_RESERVED = 0;
    }

    // Same 4-byte reserved-only shape as Sleep; only KIND 514 versus 513 tells them apart.
    public static final class Wake {
        public static final int KIND = 514;
        private Wake() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_INT.withName("reserved")
        ).withName("Wake");
        public static final long BYTE_SIZE = 4;
        public static final long OFFSET_RESERVED = 0;
    }

    // One float fps, 4 bytes; the layout enforces no range.
    public static final class SetFrameCap {
        public static final int KIND = 515;
        private SetFrameCap() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_FLOAT.withName("fps")
        ).withName("SetFrameCap");
        public static final long BYTE_SIZE = 4;
        public static final long OFFSET_FPS = 0;
    }

    // One float scale, 4 bytes; as with SetFrameCap, any float value, including zero or a
    // negative, fits the layout.
    public static final class SetResolutionScale {
        public static final int KIND = 516;
        private SetResolutionScale() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_FLOAT.withName("scale")
        ).withName("SetResolutionScale");
        public static final long BYTE_SIZE = 4;
        public static final long OFFSET_SCALE = 0;
    }

    // request_id long, a 40-byte Transform at 8 and a 64-byte kind array at 48: 8 + 40 + 64 = 112.
    public static final class Spawn {
        public static final int KIND = 517;
        private Spawn() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_LONG.withName("request_id"),
            Transform.LAYOUT.withName("transform"),
            MemoryLayout.sequenceLayout(64, ValueLayout.JAVA_BYTE).withName("kind")
        ).withName("Spawn");
        public static final long BYTE_SIZE = 112;
        public static final long OFFSET_REQUEST_ID = 0;
        public static final long OFFSET_TRANSFORM = 8;
        public static final long OFFSET_KIND = 48;
    }

    // request_id and entity longs, a 64-byte action array at 16, then eight floats at 80: 16 + 64
    // + 32 = 112. args is a fixed 8-float array, so unused entries still take space.
    public static final class Action {
        public static final int KIND = 518;
        private Action() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_LONG.withName("request_id"),
            ValueLayout.JAVA_LONG.withName("entity"),
            MemoryLayout.sequenceLayout(64, ValueLayout.JAVA_BYTE).withName("action"),
            MemoryLayout.sequenceLayout(8, ValueLayout.JAVA_FLOAT).withName("args")
        ).withName("Action");
        public static final long BYTE_SIZE = 112;
        public static final long OFFSET_REQUEST_ID = 0;
        public static final long OFFSET_ENTITY = 8;
        public static final long OFFSET_ACTION = 16;
        public static final long OFFSET_ARGS = 80;
    }

    // request_id long at 0, ok int at 8 and a pad to 16, which keeps the size a multiple of 8 for
    // the leading long. QueryReply has the same shape, told apart only by KIND 519 versus 524.
    public static final class ActionResult {
        public static final int KIND = 519;
        private ActionResult() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_LONG.withName("request_id"),
            ValueLayout.JAVA_INT.withName("ok"),
            ValueLayout.JAVA_INT.withName("_pad0")
        ).withName("ActionResult");
        public static final long BYTE_SIZE = 16;
        public static final long OFFSET_REQUEST_ID = 0;
        public static final long OFFSET_OK = 8;
        public static final long OFFSET_PAD0 = 12;
    }

    // Six ints, 24 bytes: its own kind, code, value, x and y, then a pad. All are ints, so
    // alignment is 4.
    public static final class RawInput {
        public static final int KIND = 520;
        private RawInput() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_INT.withName("kind"),
            ValueLayout.JAVA_INT.withName("code"),
            ValueLayout.JAVA_INT.withName("value"),
            ValueLayout.JAVA_INT.withName("x"),
            ValueLayout.JAVA_INT.withName("y"),
            ValueLayout.JAVA_INT.withName("_pad0")
        ).withName("RawInput");
        public static final long BYTE_SIZE = 24;
        public static final long OFFSET_KIND = 0;
        public static final long OFFSET_CODE = 4;
        public static final long OFFSET_VALUE = 8;
        public static final long OFFSET_X = 12;
        public static final long OFFSET_Y = 16;
        public static final long OFFSET_PAD0 = 20;
    }

    // request_id long and a Transform at 8, 48 bytes.
    public static final class Teleport {
        public static final int KIND = 521;
        private Teleport() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_LONG.withName("request_id"),
            Transform.LAYOUT.withName("transform")
        ).withName("Teleport");
        public static final long BYTE_SIZE = 48;
        public static final long OFFSET_REQUEST_ID = 0;
        public static final long OFFSET_TRANSFORM = 8;
    }

    // size is a 64-bit long at 0, followed by a 64-byte name at 8, 72 bytes.
    public static final class BulkStream {
        public static final int KIND = 522;
        private BulkStream() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_LONG.withName("size"),
            MemoryLayout.sequenceLayout(64, ValueLayout.JAVA_BYTE).withName("name")
        ).withName("BulkStream");
        public static final long BYTE_SIZE = 72;
        public static final long OFFSET_SIZE = 0;
        public static final long OFFSET_NAME = 8;
    }

    // A one-byte record with size 1 and alignment 1, so a sequence of n of them is exactly n
    // bytes.
    public static final class TextByte {
        private TextByte() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_BYTE.withName("b")
        ).withName("TextByte");
        public static final long BYTE_SIZE = 1;
        public static final long OFFSET_B = 0;
    }

    // Only a request_id long, 8 bytes; QueryReply also begins with a request_id long at offset 0.
    public static final class Query {
        public static final int KIND = 523;
        private Query() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_LONG.withName("request_id")
        ).withName("Query");
        public static final long BYTE_SIZE = 8;
        public static final long OFFSET_REQUEST_ID = 0;
    }

    public static final class QueryReply {
        public static final int KIND = 524;
        private QueryReply() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_LONG.withName("request_id"),
            ValueLayout.JAVA_INT.withName("ok"),
            ValueLayout.JAVA_INT.withName("_pad0")
        ).withName("QueryReply");
        public static final long BYTE_SIZE = 16;
        public static final long OFFSET_REQUEST_ID = 0;
        public static final long OFFSET_OK = 8;
        public static final long OFFSET_PAD0 = 12;
    }

    // Three Vec3 corners a, b, c at 0, 12 and 24, 36 bytes with 4-byte alignment, so packed
    // triangles sit back to back with triangle n at 36 × n.
    public static final class Triangle {
        private Triangle() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            Vec3.LAYOUT.withName("a"),
            Vec3.LAYOUT.withName("b"),
            Vec3.LAYOUT.withName("c")
        ).withName("Triangle");
        public static final long BYTE_SIZE = 36;
        public static final long OFFSET_A = 0;
        public static final long OFFSET_B = 12;
        public static final long OFFSET_C = 24;
    }

    // Six 4-byte fields: three int chunk coordinates, a version int, a size float and
    // triangle_count, 24 bytes. The layout holds the count but no Triangle array.
    public static final class CollisionChunk {
        public static final int KIND = 769;
        private CollisionChunk() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_INT.withName("chunk_x"),
            ValueLayout.JAVA_INT.withName("chunk_y"),
            ValueLayout.JAVA_INT.withName("chunk_z"),
            ValueLayout.JAVA_INT.withName("version"),
            ValueLayout.JAVA_FLOAT.withName("size"),
            ValueLayout.JAVA_INT.withName("triangle_count")
        ).withName("CollisionChunk");
        public static final long BYTE_SIZE = 24;
        public static final long OFFSET_CHUNK_X = 0;
        public static final long OFFSET_CHUNK_Y = 4;
        public static final long OFFSET_CHUNK_Z = 8;
        public static final long OFFSET_VERSION = 12;
        public static final long OFFSET_SIZE = 16;
        public static final long OFFSET_TRIANGLE_COUNT = 20;
    }

    // entity long, Transform from 8 to 48, bounds_min and bounds_max Vec3 at 48 and 60, health and
    // max_health at 72 and 76, team at 80, pad at 84, then kind and name arrays at 88 and 152,
    // ending at 216. Without the pad the arrays would start at 84 and the size would be 212, not a
    // multiple of 8.
    public static final class EntityInfo {
        private EntityInfo() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_LONG.withName("entity"),
            Transform.LAYOUT.withName("transform"),
            Vec3.LAYOUT.withName("bounds_min"),
            Vec3.LAYOUT.withName("bounds_max"),
            ValueLayout.JAVA_FLOAT.withName("health"),
            ValueLayout.JAVA_FLOAT.withName("max_health"),
            ValueLayout.JAVA_INT.withName("team"),
            ValueLayout.JAVA_INT.withName("_pad0"),
            MemoryLayout.sequenceLayout(64, ValueLayout.JAVA_BYTE).withName("kind"),
            MemoryLayout.sequenceLayout(64, ValueLayout.JAVA_BYTE).withName("name")
        ).withName("EntityInfo");
        public static final long BYTE_SIZE = 216;
        public static final long OFFSET_ENTITY = 0;
        public static final long OFFSET_TRANSFORM = 8;
        public static final long OFFSET_BOUNDS_MIN = 48;
        public static final long OFFSET_BOUNDS_MAX = 60;
        public static final long OFFSET_HEALTH = 72;
        public static final long OFFSET_MAX_HEALTH = 76;
        public static final long OFFSET_TEAM = 80;
        public static final long OFFSET_PAD0 = 84;
        public static final long OFFSET_KIND = 88;
        public static final long OFFSET_NAME = 152;
    }

    // list_id long, then part and part_count ints at 8 and 12, 16 bytes. It holds no EntityInfo
    // array itself, only a part number and a count.
    public static final class EntityList {
        public static final int KIND = 770;
        private EntityList() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_LONG.withName("list_id"),
            ValueLayout.JAVA_INT.withName("part"),
            ValueLayout.JAVA_INT.withName("part_count")
        ).withName("EntityList");
        public static final long BYTE_SIZE = 16;
        public static final long OFFSET_LIST_ID = 0;
        public static final long OFFSET_PART = 8;
        public static final long OFFSET_PART_COUNT = 12;
    }

    // Four bytes under the single array name rgba, 4 bytes with alignment 1.
    public static final class Texel {
        private Texel() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            MemoryLayout.sequenceLayout(4, ValueLayout.JAVA_BYTE).withName("rgba")
        ).withName("Texel");
        public static final long BYTE_SIZE = 4;
        public static final long OFFSET_RGBA = 0;
    }

    // Eight ints, 32 bytes: texture, width, height, x, y, region_width, region_height, then a pad
    // that brings the size to 32.
    public static final class MeshTexture {
        public static final int KIND = 784;
        private MeshTexture() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_INT.withName("texture"),
            ValueLayout.JAVA_INT.withName("width"),
            ValueLayout.JAVA_INT.withName("height"),
            ValueLayout.JAVA_INT.withName("x"),
            ValueLayout.JAVA_INT.withName("y"),
            ValueLayout.JAVA_INT.withName("region_width"),
            ValueLayout.JAVA_INT.withName("region_height"),
            ValueLayout.JAVA_INT.withName("_pad0")
        ).withName("MeshTexture");
        public static final long BYTE_SIZE = 32;
        public static final long OFFSET_TEXTURE = 0;
        public static final long OFFSET_WIDTH = 4;
        public static final long OFFSET_HEIGHT = 8;
        public static final long OFFSET_X = 12;
        public static final long OFFSET_Y = 16;
        public static final long OFFSET_REGION_WIDTH = 20;
        public static final long OFFSET_REGION_HEIGHT = 24;
        public static final long OFFSET_PAD0 = 28;
    }

    // Vec3 position, u and v floats at 12 and 16, then color, normal_glow and flags ints at 20, 24
    // and 28, 32 bytes with 4-byte alignment; vertex n of a packed run starts at 32 × n.
    public static final class MeshVertex {
        private MeshVertex() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            Vec3.LAYOUT.withName("position"),
            ValueLayout.JAVA_FLOAT.withName("u"),
            ValueLayout.JAVA_FLOAT.withName("v"),
            ValueLayout.JAVA_INT.withName("color"),
            ValueLayout.JAVA_INT.withName("normal_glow"),
            ValueLayout.JAVA_INT.withName("flags")
        ).withName("MeshVertex");
        public static final long BYTE_SIZE = 32;
        public static final long OFFSET_POSITION = 0;
        public static final long OFFSET_U = 12;
        public static final long OFFSET_V = 16;
        public static final long OFFSET_COLOR = 20;
        public static final long OFFSET_NORMAL_GLOW = 24;
        public static final long OFFSET_FLAGS = 28;
    }

    // mesh and update_id longs, then five ints (part, part_count, texture, flags, attach) from 16
    // to 36, then the origin Vec3 at 36, ending at 48. 48 is already a multiple of 8, so unlike
    // MeshLights no pad is needed.
    public static final class MeshPart {
        public static final int KIND = 785;
        private MeshPart() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_LONG.withName("mesh"),
            ValueLayout.JAVA_LONG.withName("update_id"),
            ValueLayout.JAVA_INT.withName("part"),
            ValueLayout.JAVA_INT.withName("part_count"),
            ValueLayout.JAVA_INT.withName("texture"),
            ValueLayout.JAVA_INT.withName("flags"),
            ValueLayout.JAVA_INT.withName("attach"),
            Vec3.LAYOUT.withName("origin")
        ).withName("MeshPart");
        public static final long BYTE_SIZE = 48;
        public static final long OFFSET_MESH = 0;
        public static final long OFFSET_UPDATE_ID = 8;
        public static final long OFFSET_PART = 16;
        public static final long OFFSET_PART_COUNT = 20;
        public static final long OFFSET_TEXTURE = 24;
        public static final long OFFSET_FLAGS = 28;
        public static final long OFFSET_ATTACH = 32;
        public static final long OFFSET_ORIGIN = 36;
    }

    // Vec3 position, color int at 12, range and energy floats at 16 and 20, flicker int at 24, 28
    // bytes. With no long inside, alignment is 4 and 28 needs no rounding to 32.
    public static final class MeshLight {
        private MeshLight() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            Vec3.LAYOUT.withName("position"),
            ValueLayout.JAVA_INT.withName("color"),
            ValueLayout.JAVA_FLOAT.withName("range"),
            ValueLayout.JAVA_FLOAT.withName("energy"),
            ValueLayout.JAVA_INT.withName("flicker")
        ).withName("MeshLight");
        public static final long BYTE_SIZE = 28;
        public static final long OFFSET_POSITION = 0;
        public static final long OFFSET_COLOR = 12;
        public static final long OFFSET_RANGE = 16;
        public static final long OFFSET_ENERGY = 20;
        public static final long OFFSET_FLICKER = 24;
    }

    // mesh long, light_count int at 8 and a pad at 12 for a 16-byte size; the layout counts lights
    // without embedding MeshLight records.
    public static final class MeshLights {
        public static final int KIND = 786;
        private MeshLights() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_LONG.withName("mesh"),
            ValueLayout.JAVA_INT.withName("light_count"),
            ValueLayout.JAVA_INT.withName("_pad0")
        ).withName("MeshLights");
        public static final long BYTE_SIZE = 16;
        public static final long OFFSET_MESH = 0;
        public static final long OFFSET_LIGHT_COUNT = 8;
        public static final long OFFSET_PAD0 = 12;
    }

    // A single reserved int, 4 bytes, the same shape as Sleep and Wake; only KIND 787
    // distinguishes it.
    public static final class MeshClear {
        public static final int KIND = 787;
        private MeshClear() { }
        public static final StructLayout LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_INT.withName("reserved")
        ).withName("MeshClear");
        public static final long BYTE_SIZE = 4;
        public static final long OFFSET_RESERVED = 0;
    }

}
