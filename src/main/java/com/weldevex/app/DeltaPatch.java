/*
 * Rebuilds a new APK from the installed one and an ABP1 patch. apply reads the header, checks the
 * old APK's size and SHA-256, then runs COPY instructions (ranges of the old file) and DATA
 * instructions (inline bytes) until END, hashing the output as it writes. The shorter overloads
 * delegate to the five-argument apply, which is where the optional progress and cancellation hooks
 * come in. Any failure deletes the partial output, and a hash is returned only when the byte count
 * and SHA-256 match the header. Small readers decode little-endian integers and throw EOFException
 * on short input.
 */
package com.weldevex.app;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.function.BooleanSupplier;

/**
 * Применяет ABP1-патч (старый APK + патч → новый APK).
 *
 * <p>Чистый Java, без зависимостей — вызывать из фонового потока (I/O).
 */
public final class DeltaPatch {
    private DeltaPatch() {}

    /** magic(4) version(4LE) apkSize(8LE) outSize(8LE) apkSha(32) outSha(32). */
    private static final byte[] MAGIC = {'A', 'B', 'P', '1'};
    /**
     * Only format version 1 is accepted, and any other value aborts before the old APK is hashed.
     */
    private static final int VERSION = 1;
    /**
     * Opcode bytes that follow the 88-byte header (4+4+8+8+32+32); each COPY or DATA carries its
     * own operands.
     */
    private static final int END = 0x00;
    private static final int COPY = 0x01;
    private static final int DATA = 0x02;

    /**
     * Sized for both file reads and the output buffer, so each chunk needs at most one pass
     * through these loops.
     */
    private static final int BUFFER = 256 * 1024; // потоковый буфер

    /** Отслеживание прогресса: вызывается из потока, выполняющего apply. */
    public interface Progress {
        /** 0..100 — доля уже записанного выхода (блоки COPY/DATA). */
        void onProgress(int percent);
    }

    /**
     * Применить {@code patchFile} к {@code oldApk} → записать {@code newApk},
     * проверить SHA-256 обоих файлов.
     *
     * @return SHA-256 полученного APK (hex).
     * @throws IOException при несоответствии SHA/размера, обрезанном/кривом
     *         патче, или I/O-ошибке. Частично записанный {@code newApk} удаляется.
     */
    public static String apply(File oldApk, File patchFile, File newApk) throws IOException,
            NoSuchAlgorithmException {
        // Runs with no progress reporting and no cancellation.
        return apply(oldApk, patchFile, newApk, null, null);
    }

    /**
     * A null supplier means the operation cannot be cancelled; a thrown cancellation is handled
     * like any other I/O failure.
     */
    private static void checkCancelled(BooleanSupplier cancelled) throws IOException {
        if (cancelled != null && cancelled.getAsBoolean()) {
            throw new IOException("Загрузка отменена");
        }
    }

    /** Вариант с отслеживанием прогресса. */
    public static String apply(File oldApk, File patchFile, File newApk, Progress progress)
            throws IOException, NoSuchAlgorithmException {
        return apply(oldApk, patchFile, newApk, progress, null);
    }

    public static String apply(File oldApk, File patchFile, File newApk, Progress progress,
            BooleanSupplier cancelled) throws IOException, NoSuchAlgorithmException {
        checkCancelled(cancelled);
        if (!oldApk.isFile() || !patchFile.isFile()) {
            throw new IOException("Нет старого APK или патча");
        }
        File parent = newApk.getParentFile();
        // Creates the missing target directories up front, so the output stream cannot fail on a
        // missing path.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Не удалось создать каталог для обновления");
        }
        try (InputStream in = new BufferedInputStream(new FileInputStream(patchFile))) {
            byte[] magic = readFully(in, 4);
            if (magic[0] != MAGIC[0] || magic[1] != MAGIC[1] || magic[2] != MAGIC[2]
                    || magic[3] != MAGIC[3]) {
                throw new IOException("Это не ABP1-патч");
            }
            int version = readInt(in);
            if (version != VERSION) {
                throw new IOException("Неизвестная версия патча: " + version);
            }
            long apkSize = readLong(in);
            long outSize = readLong(in);
            byte[] apkSha = readFully(in, 32);
            byte[] outSha = readFully(in, 32);

            // Compares sizes first, so a wrong base is rejected without reading the whole file to
            // hash it.
            if (apkSize != oldApk.length()) {
                throw new IOException("Размер установленного APK не совпал");
            }
            // The old file is hashed completely before anything is written, which keeps a
            // mismatched base from producing output.
            String oldSha = sha256(oldApk);
            checkCancelled(cancelled);
            // toHex yields lowercase digits, and the ignore-case comparison tolerates either case
            // on the other side.
            if (!oldSha.equalsIgnoreCase(toHex(apkSha))) {
                throw new IOException("SHA-256 установленного APK не совпал");
            }

            MessageDigest outHasher = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[BUFFER];
            long written = 0;
            // Starting at -1 means the first instruction always reports, even when it reports 0%.
            int lastPct = -1;
            try {
                // RandomAccessFile lets COPY seek to any offset, in any order, within the old APK.
                try (RandomAccessFile old = new RandomAccessFile(oldApk, "r");
                     OutputStream out = new BufferedOutputStream(new FileOutputStream(newApk), BUFFER)) {
                    while (true) {
                        checkCancelled(cancelled);
                        int opcode = in.read();
                        if (opcode < 0) {
                            throw new EOFException("Патч обрезан");
                        }
                        if (opcode == END) {
                            break;
                        } else if (opcode == COPY) {
                            long offset = readLong(in);
                            int length = readInt(in);
                            // Rejects negative values, ranges past the old APK's declared size,
                            // and writes beyond the declared output size. With apkSize 1000,
                            // offset 900 and length 200 fail.
                            if (offset < 0 || length < 0 || offset + length > apkSize
                                    || written + length > outSize) {
                                throw new IOException("COPY вне границ файла");
                            }
                            old.seek(offset);
                            int remaining = length;
                            while (remaining > 0) {
                                checkCancelled(cancelled);
                                // A short read only shrinks this chunk, and the loop continues
                                // from the position the last read left.
                                int read = old.read(buf, 0, Math.min(remaining, BUFFER));
                                if (read <= 0) {
                                    throw new IOException("Старый APK короче патча");
                                }
                                out.write(buf, 0, read);
                                outHasher.update(buf, 0, read);
                                remaining -= read;
                                written += read;
                            }
                        } else if (opcode == DATA) {
                            int length = readInt(in);
                            // Bounds only the output side; the bytes come straight from the patch
                            // stream that follows the length field.
                            if (length < 0 || written + length > outSize) {
                                throw new IOException("DATA вне границ файла");
                            }
                            int remaining = length;
                            while (remaining > 0) {
                                checkCancelled(cancelled);
                                // Reads from the same buffered stream as the opcodes, so the next
                                // instruction starts right after these bytes.
                                int read = in.read(buf, 0, Math.min(remaining, BUFFER));
                                if (read <= 0) {
                                    throw new EOFException("Патч обрезан");
                                }
                                out.write(buf, 0, read);
                                outHasher.update(buf, 0, read);
                                remaining -= read;
                                written += read;
                            }
                        } else {
                            throw new IOException("Неизвестная инструкция: " + opcode);
                        }
                        // Прогресс — только при изменении целого процента.
                        if (progress != null && outSize > 0) {
                            // Integer percent of the declared output; 512 of 2048 bytes gives 25,
                            // and the clamp keeps the value at 100 or below.
                            int pct = (int) Math.min(100L, (written * 100L) / outSize);
                            if (pct != lastPct) {
                                lastPct = pct;
                                progress.onProgress(pct);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Сбой при сборке — удалить частичный результат.
                newApk.delete();
                // Rethrows the original exception after the cleanup, so callers see the real
                // cause, including a cancellation.
                throw e;
            }
            // An END reached before outSize bytes were written leaves a short file, which is
            // rejected here.
            if (written != outSize) {
                newApk.delete();
                throw new IOException("Собрано " + written + " из " + outSize + " байт");
            }
            // Checks for a cancellation that arrived after the last instruction, so an accepted
            // result is never returned after a cancel.
            if (cancelled != null && cancelled.getAsBoolean()) {
                newApk.delete();
                throw new IOException("Загрузка отменена");
            }
            String resultSha = toHex(outHasher.digest());
            if (!resultSha.equalsIgnoreCase(toHex(outSha))) {
                newApk.delete();
                throw new IOException("SHA-256 результата не совпал");
            }
            // The final 100% is sent only after the hash matches, even if the loop already
            // reported 100.
            if (progress != null) {
                progress.onProgress(100);
            }
            return resultSha;
        }
    }

    /** Потоковый SHA-256 файла (hex). */
    public static String sha256(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[BUFFER];
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            int read;
            // Stops at end of stream (-1); an empty file gives the SHA-256 of zero bytes.
            while ((read = in.read(buf)) > 0) {
                md.update(buf, 0, read);
            }
        }
        return toHex(md.digest());
    }

    /**
     * Two lowercase hex digits per byte, high nibble first; the byte 0xAB becomes "ab".
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /** Читает ровно {@code length} байт или бросает {@link EOFException} — патч короткий/обрезан. */
    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] buffer = new byte[length];
        int offset = 0;
        while (offset < length) {
            // Loops because a stream may return fewer bytes than asked for; 0 or -1 counts as
            // truncation.
            int read = in.read(buffer, offset, length - offset);
            if (read <= 0) {
                throw new EOFException("Патч обрезан");
            }
            offset += read;
        }
        return buffer;
    }

    /** LE int32. */
    private static int readInt(InputStream in) throws IOException {
        byte[] buffer = readFully(in, 4);
        // Byte 0 is the least significant, so the bytes 01 02 00 00 give 0x0201 = 513.
        return (buffer[0] & 0xFF)
            | ((buffer[1] & 0xFF) << 8)
            | ((buffer[2] & 0xFF) << 16)
            | ((buffer[3] & 0xFF) << 24);
    }

    /** LE int64. */
    private static long readLong(InputStream in) throws IOException {
        byte[] buffer = readFully(in, 8);
        long value = 0L;
        // Walks from the last byte to the first, shifting left each time, so buffer[0] ends up as
        // the lowest byte.
        for (int i = 7; i >= 0; i--) {
            value = (value << 8) | (buffer[i] & 0xFFL);
        }
        return value;
    }
}
