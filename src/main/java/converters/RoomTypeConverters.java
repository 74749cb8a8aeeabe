package converters;

import androidx.room.TypeConverter;

import com.pririvan.totalk.chat.common.db.entity.InviteMessageEntity;

/**
 * Room converters of the chat database: an invitation's state is stored by name.
 */
public class RoomTypeConverters {

    @TypeConverter
    public static String statusToString(InviteMessageEntity.InviteMessageStatus status) {
        return status == null ? null : status.name();
    }

    @TypeConverter
    public static InviteMessageEntity.InviteMessageStatus stringToStatus(String name) {
        return name == null ? null : InviteMessageEntity.InviteMessageStatus.valueOf(name);
    }
}
