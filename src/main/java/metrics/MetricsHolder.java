/*
 * Gathers a fixed set of Dropwizard metrics from one injected MetricRegistry so other code can
 * update them through getters instead of looking each one up by name. The constructor asks the
 * registry for each counter, meter, histogram and timer by name. Because the registry returns an
 * already registered metric of the same name, every holder built on the same registry shares the
 * same metric objects. All fields are final and set only in the constructor, so after construction
 * each getter hands out the same instance on every call. Most names come from MetricNames
 * constants; a few are string literals written inline.
 */
package metrics;

import annotations.NotNull;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import javax.inject.Singleton;

/**
 * Singleton scope makes an injector that honors javax.inject build one holder per injector. A
 * second instance over the same registry would still get the same metric objects, because every
 * lookup is by name.
 */
@Singleton
public class MetricsHolder {

    /**
     * The same registry every metric field below was taken from, kept so getRegistry can hand it
     * out for lookups or registrations this class does not cover.
     */
    @NotNull
    private final MetricRegistry registry;

    /**
     * Counters hold a signed long count that callers move with inc and dec. For example, inc(3)
     * then dec(1) leaves getCount at 2, and nothing in this class keeps a count from going below
     * zero.
     */
    @NotNull
    private final Counter counter1;
    /**
     * Counter, Meter, Histogram and Timer objects from the library are built to be updated from
     * many threads concurrently, so callers share these fields without locking of their own.
     */
    @NotNull
    private final Counter counter2;
    /**
     * Meters count marked events and also track a mean rate and one, five and fifteen minute
     * moving rates. For example, mark(5) adds 5 to getCount and feeds all of those rates.
     */
    @NotNull
    private final Meter meter3;
    @NotNull
    private final Meter meter4;
    @NotNull
    private final Meter meter5;
    @NotNull
    private final Counter counter6;
    @NotNull
    private final Meter meter7;
    @NotNull
    private final Counter counter8;
    @NotNull
    private final Counter counter9;
    @NotNull
    private final Counter counter10;
    @NotNull
    private final Meter meter11;
    @NotNull
    private final Counter counter12;
    @NotNull
    private final Meter meter13;
    @NotNull
    private final Counter counter14;
    @NotNull
    private final Meter meter15;
    @NotNull
    private final Counter counter16;
    @NotNull
    private final Meter meter17;
    @NotNull
    private final Counter counter18;
    @NotNull
    private final Meter meter19;
    @NotNull
    private final Counter counter20;
    @NotNull
    private final Meter meter21;
    @NotNull
    private final Counter counter22;
    @NotNull
    private final Meter meter23;
    @NotNull
    private final Counter counter24;
    @NotNull
    private final Meter meter25;
    @NotNull
    private final Counter counter26;
    @NotNull
    private final Meter meter27;
    @NotNull
    private final Counter counter28;
    @NotNull
    private final Meter meter29;
    @NotNull
    private final Counter counter30;
    @NotNull
    private final Meter meter31;
    @NotNull
    private final Counter counter32;
    @NotNull
    private final Counter counter33;
    @NotNull
    private final Meter meter34;
    @NotNull
    private final Counter counter35;
    @NotNull
    private final Counter counter36;
    @NotNull
    private final Meter meter37;
    @NotNull
    private final Counter counter38;
    @NotNull
    private final Meter meter39;
    @NotNull
    private final Counter counter40;
    @NotNull
    private final Meter meter41;
    @NotNull
    private final Counter counter42;
    @NotNull
    private final Meter meter43;
    @NotNull
    private final Counter counter44;
    @NotNull
    private final Meter meter45;
    @NotNull
    private final Counter counter46;
    @NotNull
    private final Meter meter47;
    @NotNull
    private final Counter counter48;
    @NotNull
    private final Meter meter49;
    @NotNull
    private final Counter counter50;
    @NotNull
    private final Meter meter51;
    @NotNull
    private final Counter counter52;
    @NotNull
    private final Meter meter53;
    @NotNull
    private final Counter counter54;
    @NotNull
    private final Counter counter55;
    @NotNull
    private final Counter counter56;
    @NotNull
    private final Counter counter57;
    @NotNull
    private final Counter counter58;
    @NotNull
    private final Counter counter59;
    @NotNull
    private final Counter counter60;
    @NotNull
    private final Counter counter61;
    @NotNull
    private final Counter counter62;
    /**
     * Histograms made through MetricRegistry.histogram use the library's default reservoir, which
     * keeps a sample of recorded values rather than all of them, so snapshot percentiles are
     * estimates.
     */
    @NotNull
    private final Histogram histogram63;
    @NotNull
    private final Histogram histogram64;
    @NotNull
    private final Histogram histogram65;
    @NotNull
    private final Histogram histogram66;
    @NotNull
    private final Histogram histogram67;
    @NotNull
    private final Histogram histogram68;
    /**
     * Like every field here, this meter must be assigned in the constructor, since Java rejects a
     * final field left unset.
     */
    @NotNull
    private final Meter meter69;
    @NotNull
    private final Counter counter70;

    @NotNull
    private final Counter counter71;
    @NotNull
    private final Counter counter72;
    @NotNull
    private final Counter counter73;

    /**
     * This counter, and the meter below it, are registered under inline string names in the
     * constructor rather than through MetricNames, so renaming either means editing that literal.
     */
    @NotNull
    private final Counter counter74;

    @NotNull
    private final Meter meter75;

    /**
     * Timers pair a rate meter with a duration histogram. A sample is recorded with update and a
     * duration and unit, or by closing the Context returned from time().
     */
    @NotNull
    private final Timer timer76;

    @NotNull
    private final Timer timer77;

    @NotNull
    private final Timer timer78;
    @NotNull
    private final Timer timer79;

    @NotNull
    private final Timer timer80;

    @NotNull
    private final Timer timer81;
    @NotNull
    private final Timer timer82;
    @NotNull
    private final Timer timer83;
    @NotNull
    private final Meter meter84;
    @NotNull
    private final Meter meter85;
    @NotNull
    private final Meter meter86;
    @NotNull
    private final Counter counter87;
    @NotNull
    private final Counter counter88;
    @NotNull
    private final Counter counter89;
    @NotNull
    private final Counter counter90;
    @NotNull
    private final Counter counter91;
    @NotNull
    private final Counter counter92;
    @NotNull
    private final Counter counter93;
    @NotNull
    private final Counter counter94;

    /**
     * This counter and counters 92 to 94 get inline literal names that share one prefix, so each
     * string must stay distinct or two fields would end up holding the same counter.
     */
    @NotNull
    private final Counter counter95;
    @NotNull
    private final Counter counter96;

    @NotNull
    private final Counter counter97;
    @NotNull
    private final Counter counter98;
    @NotNull
    private final Counter counter99;
    @NotNull
    private final Counter counter100;

    @NotNull
    private final Counter counter101;
    @NotNull
    private final Counter counter102;

    /**
     * Each registry call is get-or-create by name: an existing metric of that name is returned as
     * is, and a name already taken by a different kind of metric makes the registry throw
     * IllegalArgumentException, which aborts construction. Because every field is final, each one
     * has to be assigned here exactly once, or the class will not compile.
     */
    @javax.inject.Inject
    public MetricsHolder(final MetricRegistry registry) {
        // Storing the field does not check for null; the lookups below call the parameter, so a
        // null registry fails with NullPointerException at the first lookup.
        this.registry = registry;


        counter1 = registry.counter(MetricNames.COUNTER_1.getName());
        counter2 = registry.counter(MetricNames.COUNTER_2.getName());

        meter3 = registry.meter(MetricNames.METER_3.getName());
        meter4 = registry.meter(MetricNames.METER_4.getName());

        // Assignment order here does not follow declaration order, for example counter6 before
        // meter5. Each lookup depends only on its own name, so the order changes nothing about
        // which metric a field receives.
        counter6 = registry.counter(MetricNames.COUNTER_6.getName());
        meter5 = registry.meter(MetricNames.METER_5.getName());

        meter7 = registry.meter(MetricNames.METER_7.getName());

        counter8 = registry.counter(MetricNames.COUNTER_8.getName());
        counter9 = registry.counter(MetricNames.COUNTER_9.getName());
        counter10 = registry.counter(MetricNames.COUNTER_10.getName());

        counter12 = registry.counter(MetricNames.COUNTER_12.getName());
        meter11 = registry.meter(MetricNames.METER_11.getName());

        counter14 = registry.counter(MetricNames.COUNTER_14.getName());
        meter13 = registry.meter(MetricNames.METER_13.getName());

        counter16 = registry.counter(MetricNames.COUNTER_16.getName());
        meter15 = registry.meter(MetricNames.METER_15.getName());

        counter18 = registry.counter(MetricNames.COUNTER_18.getName());
        meter17 = registry.meter(MetricNames.METER_17.getName());

        counter20 = registry.counter(MetricNames.COUNTER_20.getName());
        meter19 = registry.meter(MetricNames.METER_19.getName());

        counter22 = registry.counter(MetricNames.COUNTER_22.getName());
        meter21 = registry.meter(MetricNames.METER_21.getName());

        counter24 = registry.counter(MetricNames.COUNTER_24.getName());
        counter26 = registry.counter(MetricNames.COUNTER_26.getName());
        meter23 = registry.meter(MetricNames.METER_23.getName());
        meter25 = registry.meter(MetricNames.METER_25.getName());

        counter28 = registry.counter(MetricNames.COUNTER_28.getName());
        counter30 = registry.counter(MetricNames.COUNTER_30.getName());
        meter27 = registry.meter(MetricNames.METER_27.getName());
        meter29 = registry.meter(MetricNames.METER_29.getName());

        counter32 = registry.counter(MetricNames.COUNTER_32.getName());
        counter33 = registry.counter(MetricNames.COUNTER_33.getName());

        counter35 = registry.counter(MetricNames.COUNTER_35.getName());
        counter36 = registry.counter(MetricNames.COUNTER_36.getName());
        meter31 = registry.meter(MetricNames.METER_31.getName());
        meter34 = registry.meter(MetricNames.METER_34.getName());

        counter38 = registry.counter(MetricNames.COUNTER_38.getName());
        counter40 = registry.counter(MetricNames.COUNTER_40.getName());
        meter37 = registry.meter(MetricNames.METER_37.getName());
        meter39 = registry.meter(MetricNames.METER_39.getName());

        counter42 = registry.counter(MetricNames.COUNTER_42.getName());
        counter44 = registry.counter(MetricNames.COUNTER_44.getName());
        meter41 = registry.meter(MetricNames.METER_41.getName());
        meter43 = registry.meter(MetricNames.METER_43.getName());

        counter46 = registry.counter(MetricNames.COUNTER_46.getName());
        meter45 = registry.meter(MetricNames.METER_45.getName());

        counter48 = registry.counter(MetricNames.COUNTER_48.getName());
        meter47 = registry.meter(MetricNames.METER_47.getName());

        counter50 = registry.counter(MetricNames.COUNTER_50.getName());
        meter49 = registry.meter(MetricNames.METER_49.getName());

        counter52 = registry.counter(MetricNames.COUNTER_52.getName());
        meter51 = registry.meter(MetricNames.METER_51.getName());

        counter54 = registry.counter(MetricNames.COUNTER_54.getName());
        meter53 = registry.meter(MetricNames.METER_53.getName());

        counter55 = registry.counter(MetricNames.COUNTER_55.getName());

        counter57 = registry.counter(MetricNames.COUNTER_57.getName());

        counter58 = registry.counter(MetricNames.COUNTER_58.getName());
        counter59 = registry.counter(MetricNames.COUNTER_59.getName());
        counter56 = registry.counter(MetricNames.COUNTER_56.getName());
        counter61 = registry.counter(MetricNames.COUNTER_61.getName());
        counter60 = registry.counter(MetricNames.COUNTER_60.getName());

        counter62 = registry.counter(MetricNames.COUNTER_62.getName());

        // Counters 88 to 90 are fetched between the histograms. Their placement is free for the
        // same reason: every lookup stands alone.
        histogram63 = registry.histogram(MetricNames.HISTOGRAM_63.getName());
        counter88 = registry.counter(MetricNames.COUNTER_88.getName());
        counter89 = registry.counter(MetricNames.COUNTER_89.getName());
        counter90 = registry.counter(MetricNames.COUNTER_90.getName());

        histogram66 = registry.histogram(MetricNames.HISTOGRAM_66.getName());
        histogram67 = registry.histogram(MetricNames.HISTOGRAM_67.getName());
        histogram64 = registry.histogram(MetricNames.HISTOGRAM_64.getName());
        histogram65 = registry.histogram(MetricNames.HISTOGRAM_65.getName());
        histogram68 = registry.histogram(MetricNames.HISTOGRAM_68.getName());

        meter69 = registry.meter(MetricNames.METER_69.getName());

        counter70 = registry.counter(MetricNames.COUNTER_70.getName());

        counter71 = registry.counter(MetricNames.COUNTER_71.getName());
        counter72 = registry.counter(MetricNames.COUNTER_72.getName());
        counter73 = registry.counter(MetricNames.COUNTER_73.getName());

        // Inline names behave like any other name to the registry. Another lookup anywhere with
        // exactly the same string returns these same objects, and a lookup of a different kind
        // under it throws.
        meter75 = registry.meter("com.hivemq.internal.cluster.publish-receiver.is-duplicate.meter");
        counter74 = registry.counter("com.hivemq.internal.payload-reference.error");

        // If a timer with one of these names was registered earlier, for example with a custom
        // reservoir or clock, that timer is returned and used here. Otherwise the registry builds
        // one with its defaults.
        timer76 = registry.timer(MetricNames.TIMER_76.getName());
        timer77 = registry.timer(MetricNames.TIMER_77.getName());
        timer78 = registry.timer(MetricNames.TIMER_78.getName());
        timer79 = registry.timer(MetricNames.TIMER_79.getName());
        timer80 = registry.timer(MetricNames.TIMER_80.getName());
        timer81 = registry.timer(MetricNames.TIMER_81.getName());
        timer82 = registry.timer(MetricNames.TIMER_82.getName());
        timer83 = registry.timer(MetricNames.TIMER_83.getName());

        meter84 = registry.meter(MetricNames.METER_84.getName());

        meter85 = registry.meter(MetricNames.METER_85.getName());
        meter86 = registry.meter(MetricNames.METER_86.getName());

        counter87 = registry.counter(MetricNames.COUNTER_87.getName());

        counter91 = registry.counter(MetricNames.COUNTER_91.getName());

        counter96 = registry.counter(MetricNames.COUNTER_96.getName());

        // Four literal-named counters assigned in an order different from their numbers. That is
        // harmless, since each field gets the counter for its own string.
        counter93 = registry.counter("com.hivemq.cluster.internal.response.not-responsible");
        counter92 = registry.counter("com.hivemq.cluster.internal.response.denied");
        counter95 = registry.counter("com.hivemq.cluster.internal.response.failed");
        counter94 = registry.counter("com.hivemq.cluster.internal.response.busy");

        counter97 = registry.counter(MetricNames.COUNTER_97.getName());
        counter98 = registry.counter(MetricNames.COUNTER_98.getName());

        counter99 = registry.counter(MetricNames.COUNTER_99.getName());
        counter100 = registry.counter(MetricNames.COUNTER_100.getName());

        counter101 = registry.counter(MetricNames.COUNTER_101.getName());
        counter102 = registry.counter(MetricNames.COUNTER_102.getName());
    }

    /**
     * Metrics fetched from this registry under any of the names used above are the very objects
     * the getters return, so updates through either path land on the same count.
     */
    public @NotNull MetricRegistry getRegistry() {
        return registry;
    }

    /**
     * Getters only return the stored field and never consult the registry again. A metric later
     * removed from the registry is therefore still returned and still updated here, but is no
     * longer reachable through the registry.
     */
    public @NotNull Counter getCounter1() {
        return counter1;
    }

    public @NotNull Counter getCounter2() {
        return counter2;
    }

    /**
     * Returns the meter itself, not a snapshot, so a caller's mark calls change what every other
     * holder of this meter and the registry report.
     */
    public @NotNull Meter getMeter3() {
        return meter3;
    }

    public @NotNull Meter getMeter4() {
        return meter4;
    }

    public @NotNull Meter getMeter5() {
        return meter5;
    }

    public @NotNull Counter getCounter6() {
        return counter6;
    }

    public @NotNull Meter getMeter7() {
        return meter7;
    }

    public @NotNull Counter getCounter8() {
        return counter8;
    }

    public @NotNull Counter getCounter9() {
        return counter9;
    }

    public @NotNull Counter getCounter10() {
        return counter10;
    }

    public @NotNull Meter getMeter11() {
        return meter11;
    }

    public @NotNull Counter getCounter12() {
        return counter12;
    }

    public @NotNull Meter getMeter13() {
        return meter13;
    }

    public @NotNull Counter getCounter14() {
        return counter14;
    }

    public @NotNull Meter getMeter15() {
        return meter15;
    }

    public @NotNull Counter getCounter16() {
        return counter16;
    }

    public @NotNull Meter getMeter17() {
        return meter17;
    }

    public @NotNull Counter getCounter18() {
        return counter18;
    }

    public @NotNull Meter getMeter19() {
        return meter19;
    }

    public @NotNull Counter getCounter20() {
        return counter20;
    }

    public @NotNull Meter getMeter21() {
        return meter21;
    }

    public @NotNull Counter getCounter22() {
        return counter22;
    }

    public @NotNull Meter getMeter23() {
        return meter23;
    }

    public @NotNull Counter getCounter24() {
        return counter24;
    }

    public @NotNull Meter getMeter25() {
        return meter25;
    }

    public @NotNull Counter getCounter26() {
        return counter26;
    }

    public @NotNull Meter getMeter27() {
        return meter27;
    }

    public @NotNull Counter getCounter28() {
        return counter28;
    }

    public @NotNull Meter getMeter29() {
        return meter29;
    }

    public @NotNull Counter getCounter30() {
        return counter30;
    }

    public @NotNull Meter getMeter31() {
        return meter31;
    }

    public @NotNull Counter getCounter32() {
        return counter32;
    }

    public @NotNull Counter getCounter33() {
        return counter33;
    }

    public @NotNull Meter getMeter34() {
        return meter34;
    }

    public @NotNull Counter getCounter35() {
        return counter35;
    }

    public @NotNull Counter getCounter36() {
        return counter36;
    }

    public @NotNull Meter getMeter37() {
        return meter37;
    }

    public @NotNull Counter getCounter38() {
        return counter38;
    }

    public @NotNull Meter getMeter39() {
        return meter39;
    }

    public @NotNull Counter getCounter40() {
        return counter40;
    }

    public @NotNull Meter getMeter41() {
        return meter41;
    }

    public @NotNull Counter getCounter42() {
        return counter42;
    }

    public @NotNull Meter getMeter43() {
        return meter43;
    }

    public @NotNull Counter getCounter44() {
        return counter44;
    }

    public @NotNull Meter getMeter45() {
        return meter45;
    }

    public @NotNull Counter getCounter46() {
        return counter46;
    }

    public @NotNull Meter getMeter47() {
        return meter47;
    }

    public @NotNull Counter getCounter48() {
        return counter48;
    }

    public @NotNull Meter getMeter49() {
        return meter49;
    }

    public @NotNull Counter getCounter50() {
        return counter50;
    }

    public @NotNull Meter getMeter51() {
        return meter51;
    }

    public @NotNull Counter getCounter52() {
        return counter52;
    }

    public @NotNull Meter getMeter53() {
        return meter53;
    }

    public @NotNull Counter getCounter54() {
        return counter54;
    }

    /**
     * From here on, getters are not in numeric order: getCounter59 precedes getCounter57, and
     * getCounter56 and getCounter60 sit near the end. Find a getter by name, not by position.
     */
    public @NotNull Counter getCounter55() {
        return counter55;
    }

    public @NotNull Counter getCounter59() {
        return counter59;
    }

    public @NotNull Counter getCounter57() {
        return counter57;
    }

    public @NotNull Counter getCounter58() {
        return counter58;
    }

    public @NotNull Counter getCounter61() {
        return counter61;
    }

    public @NotNull Counter getCounter62() {
        return counter62;
    }

    /**
     * Each call returns the live histogram. Callers read values through its getSnapshot, which
     * reflects only the reservoir's current sample.
     */
    public @NotNull Histogram getHistogram63() {
        return histogram63;
    }

    public @NotNull Histogram getHistogram64() {
        return histogram64;
    }

    public @NotNull Histogram getHistogram65() {
        return histogram65;
    }

    public @NotNull Histogram getHistogram66() {
        return histogram66;
    }

    public @NotNull Histogram getHistogram67() {
        return histogram67;
    }

    public @NotNull Histogram getHistogram68() {
        return histogram68;
    }

    public @NotNull Meter getMeter69() {
        return meter69;
    }

    public @NotNull Counter getCounter70() {
        return counter70;
    }

    public @NotNull Meter getMeter84() {
        return meter84;
    }

    /**
     * Timer getters here skip timer80, whose getter sits further down beside getCounter74.
     */
    public @NotNull Timer getTimer76() {
        return timer76;
    }

    public @NotNull Timer getTimer77() {
        return timer77;
    }

    public @NotNull Timer getTimer78() {
        return timer78;
    }

    public @NotNull Timer getTimer79() {
        return timer79;
    }

    public @NotNull Timer getTimer81() {
        return timer81;
    }

    public @NotNull Timer getTimer82() {
        return timer82;
    }

    public @NotNull Timer getTimer83() {
        return timer83;
    }

    public @NotNull Counter getCounter71() {
        return counter71;
    }

    public @NotNull Counter getCounter72() {
        return counter72;
    }

    public @NotNull Counter getCounter73() {
        return counter73;
    }

    public @NotNull Meter getMeter85() {
        return meter85;
    }

    public @NotNull Meter getMeter86() {
        return meter86;
    }

    /**
     * Returns the meter registered under an inline string name; the getter itself works like every
     * other.
     */
    public @NotNull Meter getMeter75() {
        return meter75;
    }

    public @NotNull Counter getCounter74() {
        return counter74;
    }

    public @NotNull Timer getTimer80() {
        return timer80;
    }

    public @NotNull Counter getCounter87() {
        return counter87;
    }

    public @NotNull Counter getCounter91() {
        return counter91;
    }

    /**
     * The getters for counters 92 to 95 return the literal-named counters, so code using them does
     * not depend on MetricNames.
     */
    public @NotNull Counter getCounter92() {
        return counter92;
    }

    public @NotNull Counter getCounter93() {
        return counter93;
    }

    public @NotNull Counter getCounter94() {
        return counter94;
    }

    public @NotNull Counter getCounter95() {
        return counter95;
    }

    public @NotNull Counter getCounter88() {
        return counter88;
    }

    public @NotNull Counter getCounter89() {
        return counter89;
    }

    public @NotNull Counter getCounter90() {
        return counter90;
    }

    /**
     * Kept apart from the other counters in the fifties, but it returns the field assigned in the
     * constructor like the rest.
     */
    public @NotNull Counter getCounter56() {
        return counter56;
    }

    public @NotNull Counter getCounter60() {
        return counter60;
    }

    public @NotNull Counter getCounter96() {
        return counter96;
    }

    public @NotNull Counter getCounter97() {
        return counter97;
    }

    public @NotNull Counter getCounter98() {
        return counter98;
    }

    public @NotNull Counter getCounter99() {
        return counter99;
    }

    public @NotNull Counter getCounter100() {
        return counter100;
    }

    public @NotNull Counter getCounter101() {
        return counter101;
    }

    /**
     * Like every getter here, this returns the instance fixed at construction, so callers may
     * cache it instead of calling again.
     */
    public @NotNull Counter getCounter102() {
        return counter102;
    }
}
