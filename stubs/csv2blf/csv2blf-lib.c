/*
 * Stand-in for the native converter csv2blf-lib behind com.obvovan.csv2blf.LabelDataConverter
 * (the real library is not served anywhere). It reads a CSV database as Common.writeCableIdCsvFile
 * writes it (a quoted header line, then one record a line), and writes each record that has as many
 * fields as the header and a cable ID to the output file, in a plain text form of its own:
 *   LABELDATA <BLF|PD3> <model>
 *   <cable ID>\t<other fields, tab-separated>
 * Returns the number of records written, 0 when there are none (no file is left), -1 when the
 * input can't be read and -2 when the output can't be written.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define MAX_FIELDS 16
#define MAX_LINE 4096

/* Reads one CSV record into fields; returns the field count, or -1 at the end of the file. */
static int read_record(FILE *in, char fields[MAX_FIELDS][MAX_LINE]) {
    int c, n = 0, len = 0, quoted = 0, any = 0;
    fields[0][0] = '\0';
    while ((c = fgetc(in)) != EOF) {
        any = 1;
        if (quoted) {
            if (c == '"') {
                int next = fgetc(in);
                if (next == '"') {
                    if (len < MAX_LINE - 1) fields[n][len++] = '"';
                    continue;
                }
                quoted = 0;
                if (next == EOF) break;
                c = next;
            } else {
                if (len < MAX_LINE - 1) fields[n][len++] = (char) c;
                continue;
            }
        }
        if (c == '"' && len == 0) {
            quoted = 1;
        } else if (c == ',') {
            fields[n][len] = '\0';
            if (n < MAX_FIELDS - 1) n++;
            len = 0;
            fields[n][0] = '\0';
        } else if (c == '\n') {
            break;
        } else if (c != '\r' && len < MAX_LINE - 1) {
            fields[n][len++] = (char) c;
        }
    }
    if (!any) return -1;
    fields[n][len] = '\0';
    return n + 1;
}

static int convert(const char *model, const char *inPath, const char *outPath, const char *format) {
    static char fields[MAX_FIELDS][MAX_LINE];
    FILE *in = fopen(inPath, "r");
    if (in == NULL) return -1;
    int columns = read_record(in, fields);
    if (columns < 1) {
        fclose(in);
        return -1;
    }
    FILE *out = fopen(outPath, "w");
    if (out == NULL) {
        fclose(in);
        return -2;
    }
    int count = 0, n;
    int ok = fprintf(out, "LABELDATA %s %s\n", format, model) > 0;
    while (ok && (n = read_record(in, fields)) != -1) {
        if (n != columns || fields[0][0] == '\0') continue;
        for (int i = 0; i < n && ok; i++) {
            ok = fprintf(out, "%s%s", fields[i], i + 1 < n ? "\t" : "\n") > 0;
        }
        count++;
    }
    fclose(in);
    if (fclose(out) != 0 || !ok) {
        remove(outPath);
        return -2;
    }
    if (count == 0) remove(outPath);
    return count;
}

static int convert_strings(JNIEnv *env, jstring model, jstring inFile, jstring outFile, const char *format) {
    const char *m = (*env)->GetStringUTFChars(env, model, NULL);
    const char *i = (*env)->GetStringUTFChars(env, inFile, NULL);
    const char *o = (*env)->GetStringUTFChars(env, outFile, NULL);
    int result = convert(m, i, o, format);
    (*env)->ReleaseStringUTFChars(env, model, m);
    (*env)->ReleaseStringUTFChars(env, inFile, i);
    (*env)->ReleaseStringUTFChars(env, outFile, o);
    return result;
}

/* dataDir carries the printer's model name; prefix, the cache folder, is not needed here. */
JNIEXPORT jint JNICALL Java_com_obvovan_csv2blf_LabelDataConverter_CSVtoBLF(
        JNIEnv *env, jclass cls, jstring dataDir, jstring inFile, jstring outFile, jstring prefix) {
    (void) cls;
    (void) prefix;
    return convert_strings(env, dataDir, inFile, outFile, "BLF");
}

JNIEXPORT jint JNICALL Java_com_obvovan_csv2blf_LabelDataConverter_CSVtoPD3(
        JNIEnv *env, jclass cls, jstring dataDir, jstring inFile, jstring outFile) {
    (void) cls;
    return convert_strings(env, dataDir, inFile, outFile, "PD3");
}
