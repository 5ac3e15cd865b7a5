/*
 * Stand-in for the app's native calculator core (libcalccore), not the real core.
 *
 * It implements the JNI natives of com.zenvavo.josephine.calccore.CalcCore that the Java code
 * calls: digit entry, chain arithmetic, percent, sign, reciprocal, powers and roots, trigonometry
 * in degrees, memory, Stor/Rcl with the wt/vol register, the tape, preference mode, the
 * fractional display and the state file. It leaves out the pipe keys (Angle/Slope, Offset, Run,
 * Travel, Material, Pipe Size, Circle and their Conv forms), the parentheses, the dimension keys
 * (mm, Feet, Inch, fraction bar) and the Conv unit keys (Cost, gpm, l/s, °C, cfm, cfs, °F, lbs,
 * gallons, liters, Flow, Velocity, Pressure, Force, Area, m, kg): they are accepted and change
 * nothing. The other natives of CalcCore are not implemented.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_TAPE 500
#define PI 3.14159265358979323846

enum { T_NONE, T_ADD, T_SUB, T_MUL, T_DIV, T_POW, T_ROOT, T_EQUALS, T_TOTAL, T_MPLUS, T_MMINUS, T_STORED };

typedef struct {
    char value[48];
    int action;
} TapeRow;

/* What the state file holds. */
typedef struct {
    int magic;
    char entry[40];
    int entering;
    double x, acc;
    int op, error, newOperand;
    double memory;
    double registers[8];
    int prefs[8];
    int tapeCount;
    TapeRow tape[MAX_TAPE];
} State;

#define MAGIC 0x4a4f5331

static State s;
static int convert, store, recall, prefMode, tapeMode, tapeRow, tapeAllowed = 1;
static int oneSecond, lastWasClear, shownRegister = -1;
static char oneSecondText[16];
static char out[128];

static void reset(void) {
    memset(&s, 0, sizeof s);
    s.magic = MAGIC;
    s.newOperand = 1;
    convert = store = recall = prefMode = tapeMode = oneSecond = lastWasClear = 0;
    tapeRow = -1;
    tapeAllowed = 1;
    shownRegister = -1;
}

static double current(void) {
    return s.entering ? atof(s.entry) : s.x;
}

/* Adds thousands separators to a plain decimal text. */
static void group(const char *in, char *dst) {
    const char *p = in, *dot = strchr(in, '.');
    int digits = (int) (dot ? dot - in : (long) strlen(in));
    if (*p == '-') {
        *dst++ = *p++;
        digits--;
    }
    for (int i = 0; i < digits; i++) {
        *dst++ = *p++;
        if ((digits - i - 1) % 3 == 0 && i < digits - 1) *dst++ = ',';
    }
    strcpy(dst, p);
}

static void format(double v, char *dst) {
    char buf[64];
    if (v == 0) v = 0; /* no "-0" */
    snprintf(buf, sizeof buf, "%.10g", v);
    if (strchr(buf, 'e') || strchr(buf, 'n') || strchr(buf, 'i')) {
        strcpy(dst, buf);
        return;
    }
    group(buf, dst);
}

static void tape(double v, int action) {
    if (!tapeAllowed || s.tapeCount >= MAX_TAPE) return;
    format(v, s.tape[s.tapeCount].value);
    s.tape[s.tapeCount++].action = action;
}

static void setValue(double v) {
    s.x = v;
    s.entering = 0;
    s.entry[0] = 0;
    s.newOperand = 1;
    if (isnan(v) || isinf(v)) s.error = 1;
}

static void flash(const char *text) {
    oneSecond = 1;
    snprintf(oneSecondText, sizeof oneSecondText, "%s", text);
}

static double apply(int op, double a, double b) {
    switch (op) {
        case T_ADD: return a + b;
        case T_SUB: return a - b;
        case T_MUL: return a * b;
        case T_DIV: return b == 0 ? NAN : a / b;
        case T_POW: return pow(a, b);
        case T_ROOT: return b == 0 ? NAN : pow(a, 1 / b);
        default: return b;
    }
}

static void operation(int op) {
    double x = current();
    if (!s.newOperand || s.entering || s.op == T_NONE) {
        tape(x, op);
        s.acc = s.op == T_NONE ? x : apply(s.op, s.acc, x);
        setValue(s.acc);
    }
    s.op = op;
}

static void equals(void) {
    double x = current();
    if (s.op == T_NONE) {
        setValue(x);
        return;
    }
    tape(x, T_EQUALS);
    setValue(apply(s.op, s.acc, x));
    s.op = T_NONE;
    if (!s.error) tape(s.x, T_TOTAL);
}

static void digit(char c) {
    size_t n;
    if (!s.entering) {
        s.entering = 1;
        strcpy(s.entry, "0");
    }
    n = strlen(s.entry);
    if (c == '.' && strchr(s.entry, '.')) return;
    if (n >= 15) return;
    if (c != '.' && strcmp(s.entry, "0") == 0) n = 0;
    if (c != '.' && strcmp(s.entry, "-0") == 0) n = 1;
    s.entry[n] = c;
    s.entry[n + 1] = 0;
    s.newOperand = 0;
}

static void backspace(void) {
    size_t n = strlen(s.entry);
    if (!s.entering) return;
    if (n > 0) s.entry[n - 1] = 0;
    if (s.entry[0] == 0 || strcmp(s.entry, "-") == 0) strcpy(s.entry, "0");
}

static void clearEntry(void) {
    s.entering = 0;
    s.entry[0] = 0;
    s.x = 0;
    s.error = 0;
    shownRegister = -1;
}

static void clearCalculation(void) {
    clearEntry();
    s.acc = 0;
    s.op = T_NONE;
    s.newOperand = 1;
}

static double radians(double v) { return v * PI / 180; }
static double degrees(double v) { return v * 180 / PI; }

/* Stor or Rcl followed by key: 11 is the wt/vol register, 21 or 22 the memory. */
static int storeOrRecall(int key) {
    int isStore = store;
    store = recall = 0;
    if (key != 11 && key != 21 && key != 22) return 0;
    if (isStore) {
        double x = current();
        if (key == 11) s.registers[4] = x; else s.memory = x;
        setValue(x);
        tape(x, T_STORED);
        flash("STORED");
    } else {
        setValue(key == 11 ? s.registers[4] : s.memory);
        if (key == 11) shownRegister = 4;
    }
    return 1;
}

static void convertKey(int key) {
    double x = current();
    convert = 0;
    switch (key) {
        case 10:
            if (s.entering) {
                if (s.entry[0] == '-') memmove(s.entry, s.entry + 1, strlen(s.entry));
                else { memmove(s.entry + 1, s.entry, strlen(s.entry) + 1); s.entry[0] = '-'; }
            } else {
                setValue(-x);
            }
            break;
        case 11: setValue(PI); break;
        case 12: setValue(x == 0 ? NAN : 1 / x); break;
        case 13: clearCalculation(); s.memory = 0; break;
        case 14: tapeMode = 1; tapeRow = -1; break;
        case 20: prefMode = 1; break;
        case 21: setValue(s.memory); s.memory = 0; break;
        case 22: s.memory -= x; setValue(x); tape(x, T_MMINUS); flash("M-"); break;
        case 28: operation(T_ROOT); break;
        case 29: setValue(x < -1 || x > 1 ? NAN : degrees(asin(x))); break;
        case 30: setValue(x < -1 || x > 1 ? NAN : degrees(acos(x))); break;
        case 31: setValue(degrees(atan(x))); break;
        case 42:
        case 71: setValue(s.op == T_ADD || s.op == T_SUB ? s.acc * x / 100 : x / 100); break;
        default: break;
    }
}

static void keyPress(int key) {
    double x;
    int wasClear = lastWasClear;
    lastWasClear = 0;
    if (prefMode) return;
    if (tapeMode) {
        if (key == 11 && tapeRow < s.tapeCount - 1) tapeRow++;
        return;
    }
    if (key == 16 || key == 72) {
        store = recall = convert = 0;
        if (wasClear || s.error) clearCalculation(); else clearEntry();
        lastWasClear = 1;
        return;
    }
    if (s.error) return;
    if (key == 15) {
        convert = !convert;
        return;
    }
    if ((store || recall) && storeOrRecall(key)) return;
    if (convert) {
        convertKey(key);
        return;
    }
    if (key > 9 && key != 19 && key != 71) shownRegister = -1;
    x = current();
    switch (key) {
        case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9:
            digit((char) ('0' + key));
            break;
        case 19: digit('.'); break;
        case 71: backspace(); break;
        case 10: operation(T_SUB); break;
        case 11: operation(T_ADD); break;
        case 12: operation(T_DIV); break;
        case 13: operation(T_MUL); break;
        case 14: equals(); break;
        case 20: store = 1; break;
        case 21: recall = 1; break;
        case 22: s.memory += x; setValue(x); tape(x, T_MPLUS); flash("M+"); break;
        case 28: operation(T_POW); break;
        case 29: setValue(sin(radians(x))); break;
        case 30: setValue(cos(radians(x))); break;
        case 31: setValue(fmod(fabs(x), 180) == 90 ? NAN : tan(radians(x))); break;
        case 36: setValue(x * x); break;
        case 37: setValue(x < 0 ? NAN : sqrt(x)); break;
        default: break; /* pipe, parenthesis and dimension keys: not in this stand-in */
    }
}

static const char *units[5][2] = {
    {"POUND", "PER CU FEET"}, {"POUND", "PER CU INCH"}, {"Pounds", "per Gallon"},
    {"KILOGRAM", "PER CU METER"}, {"Kilograms", "per Liter"}};

static int unitIndex(void) {
    int p = s.prefs[7];
    return p < 0 || p > 4 ? 0 : p;
}

static long gcd(long a, long b) { return b == 0 ? a : gcd(b, a % b); }

/* Whole part for the main display and the rest, to the resolution of preference 0. */
static int fraction(double v, double *whole, long *num, long *den) {
    int resolution = s.prefs[0] < 0 || s.prefs[0] > 5 ? 0 : s.prefs[0];
    double w = trunc(v);
    long n, d = 2L << resolution, g;
    n = lround(fabs(v - w) * d);
    if (n == d) {
        w += v < 0 ? -1 : 1;
        n = 0;
    }
    g = n ? gcd(n, d) : 1;
    *whole = w;
    *num = n / g;
    *den = d / g;
    return n != 0;
}

static jstring str(JNIEnv *env, const char *text) {
    return (*env)->NewStringUTF(env, text);
}

#define JNI(type, name) JNIEXPORT type JNICALL Java_com_zenvavo_josephine_calccore_CalcCore_##name

JNI(void, jniInit)(JNIEnv *env, jclass c) { reset(); }

JNI(void, jniKeyPress)(JNIEnv *env, jclass c, jint key) { keyPress(key); }

JNI(jstring, jnieMainDisplay)(JNIEnv *env, jclass c) {
    double whole;
    long num, den;
    if (s.error) return str(env, "Error");
    if (s.entering) {
        group(s.entry, out);
    } else if (s.prefs[5] == 1 && fraction(s.x, &whole, &num, &den)) {
        format(whole, out);
        if (whole == 0 && s.x < 0) strcpy(out, "-0");
    } else {
        format(s.prefs[5] == 1 ? (fraction(s.x, &whole, &num, &den), whole) : s.x, out);
    }
    return str(env, out);
}

JNI(jstring, jnieFractionDisplay)(JNIEnv *env, jclass c) {
    double whole;
    long num, den;
    out[0] = 0;
    if (!s.error && !s.entering && s.prefs[5] == 1 && fraction(s.x, &whole, &num, &den))
        snprintf(out, sizeof out, "%ld/%ld", num, den);
    return str(env, out);
}

JNI(jstring, jnieUpperAnnunciators)(JNIEnv *env, jclass c) {
    if (shownRegister == 4) return str(env, units[unitIndex()][0]);
    snprintf(out, sizeof out, "%s%s%s%s%s", convert ? "CONV " : "", store ? "STOR " : "",
             recall ? "RCL " : "", s.memory != 0 ? "M " : "", oneSecond ? oneSecondText : "");
    return str(env, out);
}

JNI(jstring, jnieMainAnnunciators)(JNIEnv *env, jclass c) {
    static const char *ops[] = {"", "+", "-", "\xc3\x97", "\xc3\xb7", "x^y", "x^(1/y)"};
    if (shownRegister == 4) return str(env, units[unitIndex()][1]);
    return str(env, s.op <= T_ROOT ? ops[s.op] : "");
}

JNI(jstring, jnieTapeAnnunciators)(JNIEnv *env, jclass c) {
    snprintf(out, sizeof out, "%d", tapeRow + 1);
    return str(env, out);
}

JNI(jboolean, jniIsConvert)(JNIEnv *env, jclass c) { return (jboolean) convert; }
JNI(void, jniClearConvert)(JNIEnv *env, jclass c) { convert = 0; }
JNI(void, jniClearStore)(JNIEnv *env, jclass c) { store = 0; }
JNI(void, jniClearRecall)(JNIEnv *env, jclass c) { recall = 0; }
JNI(jboolean, jniIsPreferenceMode)(JNIEnv *env, jclass c) { return (jboolean) prefMode; }
JNI(jboolean, jniIsTape)(JNIEnv *env, jclass c) { return (jboolean) tapeMode; }
JNI(void, jniClearTapeMode)(JNIEnv *env, jclass c) { tapeMode = 0; tapeRow = -1; }
JNI(jint, jniNumberOfTapeEntries)(JNIEnv *env, jclass c) { return s.tapeCount; }

JNI(jstring, jniTapeEntry)(JNIEnv *env, jclass c, jint i) {
    return str(env, i >= 0 && i < s.tapeCount ? s.tape[i].value : "");
}

JNI(jint, jniTapeAction)(JNIEnv *env, jclass c, jint i) {
    return i >= 0 && i < s.tapeCount ? s.tape[i].action : T_NONE;
}

JNI(jboolean, jniIsOneSecondDelay)(JNIEnv *env, jclass c) { return (jboolean) oneSecond; }
JNI(void, jniClearOneSecondDelay)(JNIEnv *env, jclass c) { oneSecond = 0; }
JNI(void, jniDoNotAllowTape)(JNIEnv *env, jclass c) { tapeAllowed = 0; }
JNI(void, jniAllowTape)(JNIEnv *env, jclass c) { tapeAllowed = 1; }

JNI(void, jniClearToEntryState)(JNIEnv *env, jclass c) {
    prefMode = convert = store = recall = 0;
    s.op = T_NONE;
    s.newOperand = 1;
    clearEntry();
}

JNI(void, jniTotalReset)(JNIEnv *env, jclass c) { reset(); }

JNI(void, jniWritePreference)(JNIEnv *env, jclass c, jint i, jint value) {
    if (i >= 0 && i < 8) s.prefs[i] = value;
}

JNI(jint, jniReadPreference)(JNIEnv *env, jclass c, jint i) {
    return i >= 0 && i < 8 ? s.prefs[i] : 0;
}

JNI(void, jniDisplayRegister)(JNIEnv *env, jclass c, jint i) {
    if (i < 0 || i >= 8) return;
    setValue(s.registers[i]);
    shownRegister = i;
}

JNI(jstring, jniSaveCalculatorState)(JNIEnv *env, jclass c, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "wb");
    int ok = f && fwrite(&s, sizeof s, 1, f) == 1;
    if (f && fclose(f) != 0) ok = 0;
    (*env)->ReleaseStringUTFChars(env, path, p);
    return str(env, ok ? "" : "Cannot write the calculator state");
}

JNI(jstring, jniRestoreCalculatorState)(JNIEnv *env, jclass c, jstring path) {
    State loaded;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    int ok = f && fread(&loaded, sizeof loaded, 1, f) == 1 && loaded.magic == MAGIC;
    if (f) fclose(f);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (ok) s = loaded;
    return str(env, ok ? "" : "Cannot read the calculator state");
}
