package queue.store;

import com.evvodex.Kernel;

import app.core.GrowableOutputStream;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashSet;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.jms.Message;

import message.JmsMessage;

/**
 * FileMessageStore stores messages as files on disk
 */
public class FileMessageStore extends AbstractMessageStore implements FilenameFilter {
    // determines if a message on the swap file is sync to disk
    boolean syncOnWrite = Boolean.valueOf(com.evvodex.admin.Configuration.getString("queues#file#swapsync", "false")).booleanValue();

    /**
     * Persistent and non-persistent swap files live in separate directories.
     */
    String persistentDir;
    String transientDir;

    String filterPrefix;

    /**
     * The names of the queues this store accepts when queue filtering is enabled
     */
    HashSet allowedNames;

    /**
     * Creates a new FileMessageStore
     */
    public FileMessageStore(String persistentDir, String transientDir, HashSet allowedNames) {
        this.persistentDir = persistentDir;
        this.transientDir = transientDir;
        this.allowedNames = allowedNames;
        filterPrefix = null;
    }

    public boolean hasQueue(String queueName) {
        boolean ret;

        // With filtering disabled, every queue name is accepted.
        if (!Kernel.getInstance().isQueueFilterEnabled()) {
            ret = true;
        } else {
            ret = allowedNames.contains(queueName);
        }

        return ret;
    }

    /**
     * Maps from a message key to a file path. The file path is determined by
     * the persistence settings of the message.
     */
    public String pathFor(MessageKey key) {
        // The file name is the key text plus ".swp". Renaming a key therefore means renaming its
        // file.
        StringBuffer pathName = new StringBuffer();
        if (key.isPersistent()) {
            pathName.append(persistentDir).append(File.separatorChar).append(key.toString()).append(".swp");
        } else {
            pathName.append(transientDir).append(File.separatorChar).append(key.toString()).append(".swp");
        }
        return pathName.toString();
    }


    /**
     * Maps a key string to a file path, using the persistence tag at its end.
     */
    public String pathForName(String keystr) {
        StringBuffer pathName = new StringBuffer();
        if (keystr.endsWith(MessageKey.PERSISTENT_TAG)) {
            pathName.append(persistentDir).append(File.separatorChar).append(keystr).append(".swp");
        } else {
            pathName.append(transientDir).append(File.separatorChar).append(keystr).append(".swp");
        }
        return pathName.toString();
    }


    /**
     * Writes a message to the file store using the message key as
     * the file name
     */
    public void writeMessage(MessageKey key, Message message) throws Exception {
        FileOutputStream r;
        DataOutputStream out;
        File file = new File(pathFor(key));

        // if the message already has a swap file under another key and
        // must now be stored as persistent, the old swap file is renamed
        // to the name using the new key
        if (message.propertyExists("JMS_ILINK_SWAPID") && key.isPersistent()) {

            // The property holds the key text of the swap file this message was last written
            // under.
            String keyName = message.getStringProperty("JMS_ILINK_SWAPID");

            if (!keyName.equals(key.toString())) {

                String tobeMovedName = pathForName(keyName);
                File fromFile = new File(tobeMovedName);
                String fromDir = keyName.endsWith(MessageKey.PERSISTENT_TAG) ? persistentDir : transientDir;
                // The move is refused when the old file's canonical path lies outside its store
                // directory.
                if (!isInsideDir(fromFile, fromDir)) {
                    throw new Exception("cannot rename " + fromFile.getName() + " to " + file.getName());
                }
                // On a move, the file content is not rewritten; only the name changes to the new
                // key.
                if (!fromFile.renameTo(file)) {
                    throw new Exception("cannot rename " + fromFile.getName() + " to " + file.getName());
                } else {
                    message.setStringProperty("JMS_ILINK_SWAPID", key.toString());
                }

            } else {    // just overwrite the old swap file

                r = new FileOutputStream(file);
                try {
                    out = new DataOutputStream(new GrowableOutputStream(r, 512));

                    JmsMessage msgId = ((JmsMessage) message);
                    msgId.writeTo(out);

                    // Buffered bytes must reach the file before sync, or the sync would miss them.
                    out.flush();
                    if (syncOnWrite) r.getFD().sync();
                    out.close();
                } finally {
                    r.close();
                }
            }

        } else {  // persistent replicated or regular message
            if (key.isPersistent()) {
                // Records the key of the file being written so a later write under another key can
                // move it.
                message.setStringProperty("JMS_ILINK_SWAPID", key.toString());
            }

            r = new FileOutputStream(file);
            try {
                out = new DataOutputStream(new GrowableOutputStream(r, 512));

                JmsMessage msgId = ((JmsMessage) message);
                msgId.writeTo(out);

                out.flush();
                if (syncOnWrite) r.getFD().sync();
                out.close();
            } finally {
                r.close();
            }

        }
    }

    /**
     * Checks that the given file lies within the given directory
     */
    private static boolean isInsideDir(File file, String dir) throws IOException {
        String basePath = new File(dir).getCanonicalPath();
        // The trailing separator keeps "/data/q" from matching files under "/data/q2".
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Removes a message from the message store
     */
    public void deleteMessage(MessageKey messageKey) throws Exception {
        File file = new File(pathFor(messageKey));
        // The delete result is ignored, so a missing file is not reported.
        file.delete();
    }

    /**
     * Deletes all messages for a queue
     */
    public void deleteQueue(String queueName) throws Exception {
        File file;
        String[] messageList;
        String pathName;

        // accept() reads filterPrefix, so it must be set before the directory listings below.
        filterPrefix = queueName;

        // 1. Delete all persistent messages

        messageList = new File(persistentDir).list(this);
        for (int i = 0; i < messageList.length; i++) {
            pathName = persistentDir + File.separatorChar + messageList[i];

            file = new File(pathName);
            file.delete();
        }

        // 2. Delete all non-persistent messages

        messageList = new File(transientDir).list(this);
        for (int i = 0; i < messageList.length; i++) {
            pathName = transientDir + File.separatorChar + messageList[i];

            file = new File(pathName);
            file.delete();
        }
    }

    /**
     * Loads the message based on the message key
     */
    public Message readMessage(MessageKey messageKey) throws Exception {

        File f = new File(pathFor(messageKey));
        // The read buffer is capped at 2048 bytes, and is smaller for smaller files.
        int len = f.length() > 2048 ? 2048 : Math.max(1, (int) f.length());
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f), len));
        try {
            // The first int of the file selects the message type. readFrom then reads the rest.
            JmsMessage msg = JmsMessage.create(in.readInt());
            msg.readFrom(in);
            return msg;
        } finally {
            in.close();
        }
    }

    /**
     * List keys for a queue name
     */
    public SortedSet listKeys(String queueName) throws Exception {
        TreeSet keys;

        // Set before listing so accept() selects this queue's files.
        filterPrefix = queueName;

        // List files in swap dir
        String[] filenames = new File(persistentDir).list(this);

        // Only the persistent directory is listed, so only persistent keys are returned. The
        // TreeSet orders them by key text.
        keys = new TreeSet();
        for (int i = 0; i < filenames.length; i++) {
            // Strips the ".swp" suffix to recover the key text.
            keys.add(new MessageKey(filenames[i].substring(0, filenames[i].length() - 4)));
        }

        return keys;
    }

    public void setPersistentDir(String persistentDir) {
        this.persistentDir = persistentDir;
    }

    public String getPersistentDir() {
        return persistentDir;
    }

    public void setTransientDir(String transientDir) {
        this.transientDir = transientDir;
    }

    public String getTransientDir() {
        return transientDir;
    }

    /**
     * Implementation of FilenameFilter for selecting all files that start with
     * the filterPrefix string
     */
    public boolean accept(File pathName, String file) {
        // Filter used by deleteQueue and listKeys, matching on the file name prefix.
        return file.startsWith(filterPrefix);
    }
}
